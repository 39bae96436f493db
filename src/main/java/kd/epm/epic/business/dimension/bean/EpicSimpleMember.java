/*
 * A serialisable member reduced to id, number and name, either built empty and filled by setters
 * or built all at once by the three-argument constructor.
 */
package kd.epm.epic.business.dimension.bean;

import java.io.Serializable;

public class EpicSimpleMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;

    /**
     * Leaves id at 0 and the strings null until the setters run.
     */
    public EpicSimpleMember() {
    }

    public EpicSimpleMember(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Mutable bean for a canvas entry with id, number, name, type and description; FlowTask extends it
 * without adding fields, so both share this shape.
 */
package kd.epm.epic.common.flow.canvas;

/** A node offered on the flow canvas (an operation). */
public class FlowNode {

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String type;
    private String description;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

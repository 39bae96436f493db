// Stand-in for the base module's business domain transfer bean, as a source app serves it.
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;

public class EpmBusinessDomain implements Serializable {

    private Long id;
    private String number;
    private String name;
    private Integer dseq;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getDseq() { return dseq; }
    public void setDseq(Integer dseq) { this.dseq = dseq; }
}

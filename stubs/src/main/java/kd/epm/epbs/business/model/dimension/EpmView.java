// Stand-in for the base module's dimension view transfer bean, as a source app serves it.
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;

public class EpmView implements Serializable {

    private Long id;
    private Long dimensionId;
    private String number;
    private String name;
    private Long parentId;
    private boolean group;
    private String description;
    private Integer dseq;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDimensionId() { return dimensionId; }
    public void setDimensionId(Long dimensionId) { this.dimensionId = dimensionId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public boolean isGroup() { return group; }
    public void setGroup(boolean group) { this.group = group; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getDseq() { return dseq; }
    public void setDseq(Integer dseq) { this.dseq = dseq; }
}

// Stand-in for the base module's dimension transfer bean (with its views), as a source app serves it.
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class EpmDimension implements Serializable {

    private Long id;
    private String number;
    private String name;
    private String description;
    private String semantic;
    private Integer dseq;
    private DimTypeEnum dimTypeEnum;
    private List<EpmView> views = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSemantic() { return semantic; }
    public void setSemantic(String semantic) { this.semantic = semantic; }
    public Integer getDseq() { return dseq; }
    public void setDseq(Integer dseq) { this.dseq = dseq; }
    public DimTypeEnum getDimTypeEnum() { return dimTypeEnum; }
    public void setDimTypeEnum(DimTypeEnum dimTypeEnum) { this.dimTypeEnum = dimTypeEnum; }
    public List<EpmView> getViews() { return views; }
    public void setViews(List<EpmView> views) { this.views = views; }
}

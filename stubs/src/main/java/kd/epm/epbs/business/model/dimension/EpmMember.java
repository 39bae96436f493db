// Stand-in for the base module's dimension member transfer bean, as a source app serves it; the
// dimension id and modify time are the source's own bookkeeping.
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;
import java.util.Date;

public class EpmMember implements Serializable {

    private Long id;
    private Long dimensionId;
    private Long viewId;
    private Long parentId;
    private String number;
    private String showNumber;
    private String simpleName;
    private String name;
    private Integer level;
    private boolean leaf;
    private Integer seq;
    private String longNumber;
    private boolean enable = true;
    private String description;
    private String semantic;
    private String datatype;
    private String drcrdirect;
    private String defcurrency;
    private Date modifyTime;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDimensionId() { return dimensionId; }
    public void setDimensionId(Long dimensionId) { this.dimensionId = dimensionId; }
    public Long getViewId() { return viewId; }
    public void setViewId(Long viewId) { this.viewId = viewId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getShowNumber() { return showNumber; }
    public void setShowNumber(String showNumber) { this.showNumber = showNumber; }
    public String getSimpleName() { return simpleName; }
    public void setSimpleName(String simpleName) { this.simpleName = simpleName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getLevel() { return level; }
    public void setLevel(Integer level) { this.level = level; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public Integer getSeq() { return seq; }
    public void setSeq(Integer seq) { this.seq = seq; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSemantic() { return semantic; }
    public void setSemantic(String semantic) { this.semantic = semantic; }
    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public String getDrcrdirect() { return drcrdirect; }
    public void setDrcrdirect(String drcrdirect) { this.drcrdirect = drcrdirect; }
    public String getDefcurrency() { return defcurrency; }
    public void setDefcurrency(String defcurrency) { this.defcurrency = defcurrency; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
}

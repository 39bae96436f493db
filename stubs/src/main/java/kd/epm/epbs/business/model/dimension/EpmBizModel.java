// Stand-in for the base module's business model transfer bean (with its dims), as a source app serves it.
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EpmBizModel implements Serializable {

    private Long id;
    private String number;
    private String name;
    private Integer dseq;
    private Long businessDomainId;
    private String type;
    private Boolean enable;
    private String description;
    private String semantic;
    private List<BizModelDim> dims = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getDseq() { return dseq; }
    public void setDseq(Integer dseq) { this.dseq = dseq; }
    public Long getBusinessDomainId() { return businessDomainId; }
    public void setBusinessDomainId(Long businessDomainId) { this.businessDomainId = businessDomainId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Boolean getEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSemantic() { return semantic; }
    public void setSemantic(String semantic) { this.semantic = semantic; }
    public List<BizModelDim> getDims() { return dims; }
    public void setDims(List<BizModelDim> dims) { this.dims = dims; }

    /** A field of the business model: a dimension (with its views) or a metric. */
    public static class BizModelDim implements Serializable {

        private String dimNumber;
        private String dimName;
        private Long dimensionId;
        private List<Long> views = new ArrayList<>();
        private boolean metric;
        private String dataType;
        private String createType;

        public String getDimNumber() { return dimNumber; }
        public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
        public String getDimName() { return dimName; }
        public void setDimName(String dimName) { this.dimName = dimName; }
        public Long getDimensionId() { return dimensionId; }
        public void setDimensionId(Long dimensionId) { this.dimensionId = dimensionId; }
        public List<Long> getViews() { return views; }
        public void setViews(List<Long> views) { this.views = views; }
        public boolean isMetric() { return metric; }
        public void setMetric(boolean metric) { this.metric = metric; }
        public String getDataType() { return dataType; }
        public void setDataType(String dataType) { this.dataType = dataType; }
        public String getCreateType() { return createType; }
        public void setCreateType(String createType) { this.createType = createType; }
    }
}

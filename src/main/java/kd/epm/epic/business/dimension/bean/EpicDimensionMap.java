/*
 * Holds one dimension mapping record as a serializable bean with an id, a dimension id, a data
 * model id and a dmDim string. The bean is filled through its setters, or built in one step from a
 * DynamicObject by dyToBean.
 */
package kd.epm.epic.business.dimension.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度映射关系
 *
 */
public class EpicDimensionMap implements Serializable {
    private static final long serialVersionUID = -7610936013588278974L;
    private Long id;
    private Long dimensionId;
    private Long dataModeId;
    private String dmDim;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDmDim() {
        return dmDim;
    }

    public void setDmDim(String dmDim) {
        this.dmDim = dmDim;
    }

    public Long getDataModeId() {
        return dataModeId;
    }

    public void setDataModeId(Long dataModeId) {
        this.dataModeId = dataModeId;
    }
    /**
     * Copies the id, dimension_id, datamodel_id and dmdim properties into a new bean. A null input
     * gives null rather than an empty bean, so callers must check the result.
     */
    public static EpicDimensionMap dyToBean(DynamicObject dynamicObject){
        if(dynamicObject==null){
            return null;
        }
        EpicDimensionMap publicDimensionMapping = new EpicDimensionMap();
        publicDimensionMapping.setId(dynamicObject.getLong("id"));
        publicDimensionMapping.setDimensionId(dynamicObject.getLong("dimension_id"));
        publicDimensionMapping.setDataModeId(dynamicObject.getLong("datamodel_id"));
        publicDimensionMapping.setDmDim(dynamicObject.getString("dmdim"));
        return publicDimensionMapping;
    }
}

/*
 * Copies a dimension's id, number, name, type, dataset and model from a platform DynamicObject
 * into a bean that has only getters, so dyToBean is the one place its fields get set.
 */
package kd.epm.epic.business.dimension.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class EpicDimension {

    private Long id;
    private String number;
    private String name;
    private String dimType;
    private Long datasetId;
    private Long modelId;

    /**
     * Null in gives null out, so callers mapping a lookup result must still check the return.
     */
    public static EpicDimension dyToBean(DynamicObject dy) {
        if (dy == null) {
            return null;
        }
        EpicDimension bean = new EpicDimension();
        bean.id = dy.getLong("id");
        bean.number = dy.getString("number");
        bean.name = dy.getString("name");
        // The type comes through the dotted path dimtype.type, read from the object that the
        // dimtype property refers to.
        bean.dimType = dy.getString("dimtype.type");
        bean.datasetId = dy.getLong("dataset");
        bean.modelId = dy.getLong("model");
        return bean;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getModelId() {
        return modelId;
    }
}

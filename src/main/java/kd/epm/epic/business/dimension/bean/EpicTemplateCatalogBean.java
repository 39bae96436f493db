/*
 * Copies a template catalog's id, number, name, model, instruction and sequence from a
 * DynamicObject into a bean that has only getters, through dyToBean.
 */
package kd.epm.epic.business.dimension.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class EpicTemplateCatalogBean {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private String instruction;
    private int sequence;

    /**
     * Null in gives null out; otherwise every field is read from the object in one pass, with
     * model taken as a long id.
     */
    public static EpicTemplateCatalogBean dyToBean(DynamicObject dy) {
        if (dy == null) {
            return null;
        }
        EpicTemplateCatalogBean bean = new EpicTemplateCatalogBean();
        bean.id = dy.getLong("id");
        bean.number = dy.getString("number");
        bean.name = dy.getString("name");
        bean.modelId = dy.getLong("model");
        bean.instruction = dy.getString("instruction");
        // Kept as a primitive int, so callers ordering catalogs by it never meet null.
        bean.sequence = dy.getInt("sequence");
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

    public Long getModelId() {
        return modelId;
    }

    public String getInstruction() {
        return instruction;
    }

    public int getSequence() {
        return sequence;
    }
}

/*
 * Copies a template member from a DynamicObject into a bean that has only getters: id, number,
 * name, model, the catalog it sits under, a description and its sequence.
 */
package kd.epm.epic.business.dimension.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class EpicTemplateMemberBean {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private Long templateCatalogId;
    private String description;
    private int sequence;

    /**
     * Null in gives null out; this is the only code shown that sets the fields.
     */
    public static EpicTemplateMemberBean dyToBean(DynamicObject dy) {
        if (dy == null) {
            return null;
        }
        EpicTemplateMemberBean bean = new EpicTemplateMemberBean();
        bean.id = dy.getLong("id");
        bean.number = dy.getString("number");
        bean.name = dy.getString("name");
        bean.modelId = dy.getLong("model");
        // Read as a long, so the bean keeps only the catalog's id, and the catalog's own fields
        // need a separate lookup.
        bean.templateCatalogId = dy.getLong("templatecatalog");
        bean.description = dy.getString("description");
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

    public Long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public String getDescription() {
        return description;
    }

    public int getSequence() {
        return sequence;
    }
}

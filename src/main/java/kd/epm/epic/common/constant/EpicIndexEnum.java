/*
 * Each constant's field list is parsed once, when the enum initialises, into an EsIndexConfig of
 * EsIndexField name and type entries, and the getters hand out that name and config unchanged.
 */
package kd.epm.epic.common.constant;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.business.es.EsIndexField;

/**
 * The knowledge-base search indexes and the fields the sync services write to them. MEMBER_PREFIX
 * is a name prefix: each model gets its own member index, the prefix followed by the model id.
 */
public enum EpicIndexEnum {

    MODEL("epic_model", "id:keyword,number:keyword,name:text,app:keyword,cube:keyword"),
    INDICATOR("epic_indicator", "id:keyword,number:keyword,name:text,alias:keyword,description:text"),
    DIMENSION("epic_dimension", "id:keyword,number:keyword,name:text,description:text,semantic:text,"
            + "dimType:keyword,app:keyword,modelId:keyword"),
    /**
     * Its config is built with the bare prefix as the index name, so a per-model index name has to
     * be formed from getIndexName and the model id.
     */
    MEMBER_PREFIX("epic_member_", "id:keyword,number:keyword,name:text,simplename:text,description:text,"
            + "semantic:text,dimensionId:keyword,viewId:keyword,level:integer,parentId:keyword,isleaf:boolean"),
    TEMPLATE("epic_template", "id:keyword,number:keyword,name:text,app:keyword,modelId:keyword,"
            + "templateCatalogId:keyword,templateCatalogNumber:keyword,templateCatalogName:text,instruction:text"),
    BIZ_MODEL("epic_bizmodel", "id:keyword,number:keyword,name:text,description:text,semantic:text,type:keyword,"
            + "enable:keyword,modelId:keyword,businessDomainId:keyword,businessDomainNumber:keyword,"
            + "businessDomainName:text"),
    BIZ_MODEL_FIELD("epic_bizmodel_field", "id:keyword,number:keyword,name:text,bizModelId:keyword,"
            + "isMetric:boolean,dataType:keyword,dimensionId:keyword,viewIds:keyword,modelId:keyword"),
    FLOW("epic_flow", "id:keyword,number:keyword,name:text,vector:text,description:text,type:keyword,"
            + "nodeType:keyword,app:keyword,bizApp:keyword,modelId:keyword");

    private final String indexName;
    private final EsIndexConfig indexConfig;

    /**
     * @param fields "name:type" pairs separated by commas
     */
    EpicIndexEnum(String indexName, String fields) {
        List<EsIndexField> list = new ArrayList<>();
        // Splits on commas without trimming, so each concatenated piece of the list must end in a
        // comma, and no space may follow a comma.
        for (String field : fields.split(",")) {
            // "level:integer" gives the name level and the type integer; a pair without a colon
            // makes parts[1] throw, which fails the whole enum's initialisation.
            String[] parts = field.split(":");
            list.add(new EsIndexField(parts[0], parts[1]));
        }
        this.indexName = indexName;
        this.indexConfig = new EsIndexConfig(indexName, list);
    }

    public String getIndexName() {
        return indexName;
    }

    public EsIndexConfig getIndexConfig() {
        return indexConfig;
    }
}

// Stand-in for the base module's request to add fields to an existing search index.
package kd.epm.epbs.business.es.model;

import java.util.List;

import kd.epm.epbs.business.es.EsIndexField;

public class AddFieldsRequest {

    private String indexName;
    private List<EsIndexField> fields;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<EsIndexField> getFields() {
        return fields;
    }

    public void setFields(List<EsIndexField> fields) {
        this.fields = fields;
    }
}

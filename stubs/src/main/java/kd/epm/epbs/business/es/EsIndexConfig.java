// Stand-in for the base module's search index definition: an index name and its fields.
package kd.epm.epbs.business.es;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EsIndexConfig implements Serializable {

    private final String indexName;
    private final List<EsIndexField> fields;

    public EsIndexConfig(String indexName, List<EsIndexField> fields) {
        this.indexName = indexName;
        this.fields = new ArrayList<>(fields);
    }

    public String getIndexName() {
        return indexName;
    }

    public List<EsIndexField> getFields() {
        return fields;
    }

    public boolean hasField(String name) {
        for (EsIndexField field : fields) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** A copy with the same fields under another index name. */
    public EsIndexConfig withIndexName(String name) {
        return new EsIndexConfig(name, fields);
    }
}

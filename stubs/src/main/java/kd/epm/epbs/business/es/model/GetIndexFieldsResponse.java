// Stand-in for the base module's listing of a search index's fields.
package kd.epm.epbs.business.es.model;

import java.util.List;

public class GetIndexFieldsResponse {

    private final List<FieldInfo> fields;

    public GetIndexFieldsResponse(List<FieldInfo> fields) {
        this.fields = fields;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public static class FieldInfo {

        private final String name;

        public FieldInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

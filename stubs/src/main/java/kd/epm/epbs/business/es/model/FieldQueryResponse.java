// Stand-in for the base module's paged search index query result.
package kd.epm.epbs.business.es.model;

import java.util.List;
import java.util.Map;

public class FieldQueryResponse {

    private final List<Map<String, Object>> records;
    private final int totalPages;

    public FieldQueryResponse(List<Map<String, Object>> records, int totalPages) {
        this.records = records;
        this.totalPages = totalPages;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public int getTotalPages() {
        return totalPages;
    }
}

// Stand-in for the base module's paged search index query (selected fields, 1-based pages).
package kd.epm.epbs.business.es.model;

import java.util.List;

public class FieldQueryRequest {

    private String indexName;
    private List<String> selectFields;
    private int pageIndex = 1;
    private int pageSize = 100;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

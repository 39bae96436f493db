/*
 * Holds one table result (title, total, rows, columns) and flattens it into nested maps and lists
 * under a single "data" key. TableQueryResult wraps a TableData, which owns its rows and a list of
 * Column descriptors. toMap reads the TableData and turns each Column into a small field/title
 * map.
 */
package kd.epm.epic.business.diagnosis.helper.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private TableData data;

    public TableData getData() {
        return data;
    }

    public void setData(TableData data) {
        this.data = data;
    }

    /**
     * Null data yields {"data": {}}. Otherwise the result is {"data": {title, total, rows,
     * columns}}. The title may be null because HashMap accepts null values, and total falls back
     * to the int default 0 when it was never set.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>(2);
        TableData tableData = getData();
        if (tableData == null) {
            result.put("data", Collections.emptyMap());
            return result;
        }
        Map<String, Object> dataMap = new HashMap<>(4);
        dataMap.put("title", tableData.getTitle());
        dataMap.put("total", tableData.getTotal());
        // The setter can replace the initial empty list with null, so a null rows value is sent as
        // an empty list instead.
        dataMap.put("rows", tableData.getRows() != null ? tableData.getRows() : Collections.emptyList());
        dataMap.put("columns", convertColumns(tableData.getColumns()));
        result.put("data", dataMap);
        return result;
    }

    /**
     * A null or empty list returns an immutable empty list. Otherwise each Column, in list order,
     * becomes a two-entry map, e.g. Column("amt", "Amount") becomes {field=amt, title=Amount}.
     */
    private static List<Map<String, Object>> convertColumns(List<Column> columns) {
        if (columns == null || columns.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(columns.size());
        for (Column col : columns) {
            Map<String, Object> colMap = new HashMap<>(2);
            colMap.put("field", col.getField());
            colMap.put("title", col.getTitle());
            list.add(colMap);
        }
        return list;
    }

    public static class TableData implements Serializable {
        private static final long serialVersionUID = 1L;
        private String title;
        /**
         * Both lists start empty, but setRows and setColumns may store null, which is why toMap
         * checks for it.
         */
        private List<Map<String, Object>> rows = new ArrayList<>(1);
        private List<Column> columns = new ArrayList<>(1);
        /**
         * Set on its own and never checked against rows.size().
         */
        private int total;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Map<String, Object>> getRows() {
            return rows;
        }

        public void setRows(List<Map<String, Object>> rows) {
            this.rows = rows;
        }

        public List<Column> getColumns() {
            return columns;
        }

        public void setColumns(List<Column> columns) {
            this.columns = columns;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    public static class Column implements Serializable {
        private static final long serialVersionUID = 1L;
        private String title;
        private String field;

        /**
         * Arguments come in the order field, then title, which is the reverse of how the fields
         * are declared.
         */
        public Column(String field, String title) {
            this.title = title;
            this.field = field;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }
    }
}

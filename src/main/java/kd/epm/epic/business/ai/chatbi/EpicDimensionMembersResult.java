/*
 * Carries a dimension's members as one serialisable result: a wrapper around a single data block
 * that holds a title, a total, column headers, flat rows and a parent-linked tree. The wrapper and
 * the block are filled by setters, while columns, rows and nodes are fixed once constructed. Every
 * class implements Serializable, so the lists set on the block must be serialisable
 * implementations for the whole graph to serialise.
 */
package kd.epm.epic.business.ai.chatbi;

import java.io.Serializable;
import java.util.List;

public class EpicDimensionMembersResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setData runs; getData never creates an empty block.
     */
    private DimensionMembersData data;

    public DimensionMembersData getData() {
        return data;
    }

    public void setData(DimensionMembersData data) {
        this.data = data;
    }

    public static class DimensionMembersData implements Serializable {
        private static final long serialVersionUID = 1L;
        private String title;
        /**
         * Set on its own, so nothing here keeps it equal to the size of rows or tree.
         */
        private int total;
        /**
         * Column headers as title and key pairs; nothing here checks a key against the row fields.
         */
        private List<ColumnInfo> columns;
        private List<RowItem> rows;
        /**
         * A flat list, not nested children: a caller rebuilds the hierarchy by matching each
         * node's parentId to another node's id.
         */
        private List<TreeNode> tree;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<ColumnInfo> getColumns() {
            return columns;
        }

        public void setColumns(List<ColumnInfo> columns) {
            this.columns = columns;
        }

        public List<RowItem> getRows() {
            return rows;
        }

        public void setRows(List<RowItem> rows) {
            this.rows = rows;
        }

        public List<TreeNode> getTree() {
            return tree;
        }

        public void setTree(List<TreeNode> tree) {
            this.tree = tree;
        }
    }

    public static class ColumnInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String title;
        private final String key;

        public ColumnInfo(String title, String key) {
            this.title = title;
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }
    }

    public static class RowItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String id;
        private final String number;
        private final String name;

        public RowItem(String id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Its constructor takes id, name, number, parentId, while RowItem's takes id, number, name, so
     * swapped name and number arguments would still compile.
     */
    public static class TreeNode implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String id;
        private final String name;
        private final String number;
        private final String parentId;

        public TreeNode(String id, String name, String number, String parentId) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.parentId = parentId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getParentId() {
            return parentId;
        }
    }
}

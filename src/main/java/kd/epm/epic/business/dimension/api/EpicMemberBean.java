/*
 * A dimension member with its place in a hierarchy: id, number, name, parent id, view id, level
 * and a leaf flag. The numeric fields are primitives, so an unset id, parent, view or level reads
 * as 0 and the leaf flag as false.
 */
package kd.epm.epic.business.dimension.api;

public class EpicMemberBean {

    private long id;
    private String number;
    private String name;
    private long parentId;
    private long viewId;
    private int level;
    private boolean isleaf;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The accessor pair is named isIsleaf and setIsleaf after the field.
     */
    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }
}

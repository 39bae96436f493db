/*
 * Holds a member's position for an import: its id, parent id, long number, level and a maxSeq
 * counter, all set through setters.
 */
package kd.epm.epic.business.dimension.imports;

public class EpicImportMember {

    /**
     * id and parentId are boxed and start null, while level and maxSeq are ints that start at 0.
     */
    private Long id;
    private Long parentId;
    private String longNumber;
    private int level;
    private int maxSeq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxSeq() {
        return maxSeq;
    }

    public void setMaxSeq(int maxSeq) {
        this.maxSeq = maxSeq;
    }
}

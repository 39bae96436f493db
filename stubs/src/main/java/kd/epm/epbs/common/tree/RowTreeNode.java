// Stand-in for the base module's tree node over a data row: id, parent id, the row and its children.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

public class RowTreeNode<T> {

    private final Long id;
    private final Long pid;
    private final T row;
    private final List<RowTreeNode<T>> children = new ArrayList<>();

    public RowTreeNode(Long id, Long pid, T row) {
        this.id = id;
        this.pid = pid;
        this.row = row;
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public T getRow() {
        return row;
    }

    public void addChild(RowTreeNode<T> child) {
        children.add(child);
    }

    /** Never null: a leaf has an empty list. */
    public List<RowTreeNode<T>> getChildren() {
        return children;
    }
}

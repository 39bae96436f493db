// Stand-in for the base module's F7 tree builder base: the host's F7 dialog calls build() for the tree.
package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractTreeBuilder<C extends DynamicTreeContext> {

    protected C _cxt;

    /** The whole tree, built once per call. */
    public TreeNode build() {
        return createTreeNode();
    }

    protected abstract TreeNode createTreeNode();
}

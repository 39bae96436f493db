// Stand-in for the base module's view tree builder: a dimension's groups and views (epic_dimension_view)
// under a root node for the dimension, then the subclass hook createTreeNodeAfter().
package kd.epm.epbs.common.tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder<T> {

    protected TreeNode root;

    public SimpleDynamicTreeBuilder(T cxt) {
        _cxt = cxt;
    }

    public TreeNode getRoot() {
        return root;
    }

    protected void createTreeNodeAfter() {
    }

    /** Root (id = dimension id, a group) → groups and views by their parent view, in dseq order. */
    @Override
    protected TreeNode createTreeNode() {
        Long dimId = _cxt.getDimensionId();
        DynamicObject dim = QueryServiceHelper.queryOne("epic_dimension", "id,name", new QFilter("id", "=", dimId).toArray());
        root = new TreeNode("", String.valueOf(dimId), dim == null ? null : dim.getString("name"));
        root.setData(Collections.singletonMap("isgroup", true));
        DynamicObjectCollection views = QueryServiceHelper.query("epic_dimension_view", "id,name,parent,isgroup",
                new QFilter("dimension", "=", dimId).toArray(), "dseq");
        Map<Long, TreeNode> nodes = new HashMap<>();
        for (DynamicObject view : views) {
            TreeNode node = new TreeNode(null, view.getString("id"), view.getString("name"));
            node.setData(Collections.singletonMap("isgroup", view.getBoolean("isgroup")));
            nodes.put(view.getLong("id"), node);
        }
        for (DynamicObject view : views) {
            TreeNode parent = nodes.getOrDefault(view.getLong("parent"), root);
            TreeNode node = nodes.get(view.getLong("id"));
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        createTreeNodeAfter();
        return root;
    }
}

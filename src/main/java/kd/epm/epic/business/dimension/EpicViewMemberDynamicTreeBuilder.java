/*
 * Extends the simple dynamic tree builder so views with many members also show their upper member
 * levels. After the base builder runs, each root child is processed: group children are disabled,
 * every child is expanded, and the child's own children (or the child itself when it has none) are
 * treated as view nodes whose ids are view ids. For a view with more than 50000 members, non-leaf
 * members below level 8 are loaded in dseq order and nested by parent. Member node ids have the
 * form "viewId@memberId".
 */
package kd.epm.epic.business.dimension;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;

public class EpicViewMemberDynamicTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<T> {
    /**
     * 视图成员数量阈值，超过此数量时才在树中加载成员节点
     */
    public static final int memberCountToList = 50000;

    public EpicViewMemberDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    @Override
    protected void createTreeNodeAfter() {
        // The base post-processing runs once here, before member nodes are added, and again after
        // they have been added.
        super.createTreeNodeAfter();
        root = super.getRoot();

        // The root data is read before the changes and checked at the end to decide whether the
        // root is disabled.
        Map<String, Object> rootData = (Map<String, Object>) root.getData();

        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                // A child whose data has isgroup set to true is disabled but still expanded.
                if (Objects.equals(((Map<String, Object>) child.getData()).get("isgroup"), true)) {
                    child.setDisabled(true);
                }
                child.setExpend(true);
                // Only two levels are walked. A child with children is taken as a group of views;
                // a child without children is itself a view.
                if (child.getChildren() != null) {
                    // 子节点下的视图节点
                    for (TreeNode childChild : child.getChildren()) {
                        createMemberTreeNodes(childChild);
                    }
                } else {
                    // 视图节点
                    createMemberTreeNodes(child);
                }
            }
        }
        super.createTreeNodeAfter();
        if (rootData != null && Objects.equals(rootData.get("isgroup"), true)) {
            root.setDisabled(true);
        }
    }

    /**
     * 视图成员数量超过阈值时，加载非叶子且层级小于8的成员节点
     *
     * @param viewNode 视图节点
     */
    private void createMemberTreeNodes(TreeNode viewNode) {
        // The node id must parse as a long, otherwise Long.parseLong throws NumberFormatException.
        long viewId = Long.parseLong(viewNode.getId());
        int totalCount = QueryByPageServiceHelper.queryCount(
                "epic_member",
                new QFilter("view", "=", viewId).toArray()
        );
        // A view with 50000 members or fewer gets no member nodes: exactly 50000 returns here,
        // while 50001 goes on to load members.
        if (totalCount <= memberCountToList) {
            return;
        }

        // 直接查询所有需要的成员:
        // 1. isleaf为false的成员
        // 2. level小于8的成员
        QFilter qFilter = new QFilter("view", "=", viewId)
                .and("isleaf", "=", false)
                .and("level", "<", 8);

        // Sorted by dseq, so siblings are added in dseq order.
        DynamicObjectCollection members = QueryServiceHelper.query(
                "epic_member",
                "id,number,name,parent,dseq",
                qFilter.toArray(),
                "dseq"
        );

        // Nothing matches, so the view is left unchanged.
        if (members == null || members.isEmpty()) {
            return;
        }

        // 3. 构建成员节点并建立父子关系
        Map<Long, TreeNode> nodeMap = new LinkedHashMap<>(members.size());

        // 4. 首先创建所有节点
        for (DynamicObject member : members) {
            // All nodes are created before linking, so a parent can be found regardless of row
            // order.
            long id = member.getLong("id");
            // For example, view 10 and member 25 give "10@25". The prefix keeps member ids
            // distinct from view ids and unique across views.
            String nodeId = viewId + "@" + id;
            String label = member.getString("name") + "(" + member.getString("number") + ")";
            TreeNode memberNode = new TreeNode(viewNode.getId(), nodeId, label);
            // Member nodes carry an immutable map marking them as "member".
            memberNode.setData(Collections.singletonMap("nodeType", "member"));
            nodeMap.put(id, memberNode);
        }

        // 5. 再次遍历以建立父子关系
        for (DynamicObject member : members) {
            long id = member.getLong("id");
            long parentId = member.getLong("parent");

            TreeNode memberNode = nodeMap.get(id);
            // Null when the parent row was not loaded by this query, e.g. a top-level member's
            // parent.
            TreeNode parentNode = nodeMap.get(parentId);

            if (parentNode != null) {
                // 如果有父节点，添加为父节点的子节点
                memberNode.setParentid(parentNode.getId());
                parentNode.addChild(memberNode);
            } else {
                // 如果没有父节点，则作为视图的直接子节点
                viewNode.addChild(memberNode);
            }
        }
    }
}

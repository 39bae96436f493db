/*
 * Builds the F7 selection trees from the synced sample data and checks their shape. The dimension,
 * template and business-model trees hang under a root with id "0", with a public node "epbs" and
 * one node per source app such as "epic" and "cm", each holding its models. The view-member tree
 * is built for one dimension. Each builder takes a DynamicTreeContext and build() returns the
 * root, which the helpers walk by child id.
 */
package kd.epm.epic.business.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.bizmodel.EpicBizModelTreeBuilder;

class F7TreeBuildersTest {

    /**
     * Saving a row whose id already exists changes that record; the tests below rely on this to
     * edit models and views.
     */
    private static void save(String entity, Object... keyValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Returns null when the node has no child list at all, which the tests use to assert that a
     * node is a leaf.
     */
    private static List<String> ids(TreeNode node) {
        return node.getChildren() == null ? null : node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * Throws AssertionError when the id is missing, so a test fails at the lookup itself.
     */
    private static TreeNode child(TreeNode node, String id) {
        return node.getChildren().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Expects the node data to be a Map; any other type fails with a cast error.
     */
    private static Object data(TreeNode node, String key) {
        return ((Map<?, ?>) node.getData()).get(key);
    }

    @Test
    void dimensionTreeGroupsPublicDimensionsAndAppModels() {
        SampleStore.synced();

        TreeNode root = new EpicDimensionTreeBuilder(new DynamicTreeContext(null)).build();

        assertEquals("0", root.getId());
        // The three top nodes are the public node and the two app nodes, "epic" and "cm".
        assertEquals(3, root.getChildren().size());
        TreeNode pub = child(root, "epbs");
        assertEquals("public", EpicDimensionTreeBuilder.getNodeType(pub.getData()));
        // The public node is selectable, while app nodes are disabled and serve only as grouping.
        assertFalse(pub.isDisabled());
        TreeNode currency = child(pub, "91001");
        // Node text is the name followed by the number in parentheses.
        assertEquals("币种(Currency)", currency.getText());
        assertEquals("epbs", currency.getParentid());
        TreeNode epic = child(root, "epic");
        assertTrue(epic.isDisabled());
        assertEquals("app", EpicDimensionTreeBuilder.getNodeType(epic.getData()));
        TreeNode model = child(epic, "1001");
        assertEquals("经营分析模型", model.getText());
        assertEquals("model", EpicDimensionTreeBuilder.getNodeType(model.getData()));
        assertEquals(Arrays.asList("11001", "11002", "11003", "11004"), ids(model));
        assertEquals("dimension", EpicDimensionTreeBuilder.getNodeType(child(model, "11003").getData()));
        assertEquals("1001", child(model, "11003").getParentid());
        assertEquals(Arrays.asList("21001", "21002", "21003"), ids(child(child(root, "cm"), "1002")));
    }

    @Test
    void dimensionTreeKeepsPublicNodeAndOnlyManagedModels() {
        SampleStore.synced();
        // Giving model 1002 other managers hides it from the current user, and its app node "cm"
        // then disappears entirely; deleting the model-0 dimensions empties "epbs", yet that node
        // stays with null children.
        save("epbs_model", "id", 1002L, "managers", "7,8");
        DeleteServiceHelper.delete("epic_dimension", new QFilter("model", "=", 0L).toArray());

        TreeNode root = new EpicDimensionTreeBuilder(new DynamicTreeContext(null)).build();

        assertEquals(Arrays.asList("epbs", "epic"), ids(root));
        assertNull(child(root, "epbs").getChildren());
    }

    @Test
    void templateTreeHoldsTheCatalogs() {
        SampleStore.synced();
        // A catalog whose model is 0 is placed under the public node.
        save("epic_templatecatalog", "id", 5L, "model", 0L, "name", "通用", "number", "GEN", "sequence", 9);

        TreeNode root = new EpicTemplateTreeBuilder(new DynamicTreeContext(null)).build();

        TreeNode pub = child(root, "epbs");
        assertEquals("public", EpicTemplateTreeBuilder.getNodeType(pub.getData()));
        assertFalse(pub.isDisabled());
        assertEquals("通用(GEN)", child(pub, "5").getText());
        TreeNode epic = child(root, "epic");
        assertTrue(epic.isDisabled());
        TreeNode catalog = child(child(epic, "1001"), "14001");
        assertEquals("管理报表(MGMT)", catalog.getText());
        assertEquals("template", EpicTemplateTreeBuilder.getNodeType(catalog.getData()));
        // Catalogs are the leaves of this tree; no template nodes hang below them.
        assertNull(catalog.getChildren());
        assertEquals(Arrays.asList("24001"), ids(child(child(root, "cm"), "1002")));
    }

    @Test
    void bizModelTreeHoldsModelsAndTheirDomains() {
        SampleStore.synced();

        TreeNode root = new EpicBizModelTreeBuilder(new DynamicTreeContext(null)).build();

        TreeNode epic = child(root, "epic");
        assertTrue(epic.isDisabled());
        TreeNode model = child(epic, "1001");
        assertEquals("model", data(model, "type"));
        assertEquals("1001", data(model, "modelId"));
        assertEquals(Arrays.asList("2001", "2002"), ids(model));
        assertEquals("销售分析(SALES)", child(model, "2001").getText());
        assertEquals("domain", data(child(model, "2001"), "type"));
        assertEquals(Arrays.asList("2101"), ids(child(child(root, "cm"), "1002")));

        // After an empty reset the builder still returns the "0" root, but with no children.
        SampleStore.reset();
        TreeNode bare = new EpicBizModelTreeBuilder(new DynamicTreeContext(null)).build();
        assertEquals("0", bare.getId());
        assertNull(bare.getChildren());
    }

    @Test
    void treesSkipTheRowsOfAModelWhoseAppIsUnknown() {
        SampleStore.synced();
        // Once model 1002 points to app code "zz", all three trees drop the "cm" node while
        // keeping "epic".
        save("epbs_model", "id", 1002L, "srcappnum", "zz");
        DynamicTreeContext cxt = new DynamicTreeContext(null);

        for (TreeNode root : Arrays.asList(new EpicDimensionTreeBuilder(cxt).build(), new EpicTemplateTreeBuilder(cxt).build(), new EpicBizModelTreeBuilder(cxt).build())) {
            assertTrue(ids(root).contains("epic"));
            assertFalse(ids(root).contains("cm"));
        }
    }

    @Test
    void viewMemberTreeHoldsGroupsViewsAndTheNonLeafMembersOfALargeView() {
        SampleStore.synced();
        // Adds a group view 6 holding a small view 7, and moves view 12002 under that group.
        save("epic_dimension_view", "id", 6L, "dimension", 11002L, "name", "分组", "isgroup", true, "dseq", 0);
        save("epic_dimension_view", "id", 7L, "dimension", 11002L, "parent", 6L, "name", "小视图", "isgroup", false, "dseq", 3);
        save("epic_dimension_view", "id", 12002L, "parent", 6L);
        List<DynamicObject> leaves = new ArrayList<>();
        // Saves memberCountToList - 4 extra leaves under member 13012, since i runs from 0 to
        // memberCountToList - 5 inclusive; this makes view 12002 a large view.
        for (int i = 0; i <= EpicViewMemberDynamicTreeBuilder.memberCountToList - 5; i++) {
            DynamicObject leaf = new DynamicObject("epic_member");
            leaf.set("dimension", 11002L);
            leaf.set("view", 12002L);
            leaf.set("parent", 13012L);
            leaf.set("level", 3);
            leaf.set("isleaf", true);
            leaves.add(leaf);
        }
        SaveServiceHelper.save(leaves.toArray(new DynamicObject[0]));

        TreeNode root = new EpicViewMemberDynamicTreeBuilder<>(new DynamicTreeContext(11002L)).build();

        // Only group 6 sits at the top of the dimension's tree.
        assertEquals(Arrays.asList("6"), ids(root));
        TreeNode group = child(root, "6");
        assertTrue(group.isDisabled());
        assertEquals(Arrays.asList("12002", "7"), ids(group));
        // View 7 has no members, so it has no child list.
        assertNull(child(group, "7").getChildren());
        TreeNode view = child(group, "12002");
        assertFalse(view.isDisabled());
        // Member node ids join the view id and member id with "@", so the same member under two
        // views keeps distinct ids.
        assertEquals(Arrays.asList("12002@13011"), ids(view));
        TreeNode top = child(view, "12002@13011");
        assertEquals("期间(Period)", top.getText());
        assertEquals("12002", top.getParentid());
        assertEquals("member", data(top, "nodeType"));
        // Q1 has no child list even though thousands of leaves hang under it: in a large view only
        // non-leaf members are listed.
        TreeNode q1 = child(top, "12002@13012");
        assertEquals("12002@13011", q1.getParentid());
        assertNull(q1.getChildren());
    }
}

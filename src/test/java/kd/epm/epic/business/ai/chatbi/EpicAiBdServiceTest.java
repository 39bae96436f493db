/*
 * Tests EpicAiBdService.queryDimensionMembers on the synced sample data. It covers paging with a
 * total, column keys, the tree of parent nodes, filtering by text or by selected node, and null
 * for bad dimension ids.
 */
package kd.epm.epic.business.ai.chatbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.ai.chatbi.EpicDimensionMembersResult.DimensionMembersData;

class EpicAiBdServiceTest {

    /**
     * Fills an EpicQueryDimensionMembersParam, passing nulls straight through, and gives null when
     * either the result or its data is null.
     */
    private static DimensionMembersData query(String dimId, Integer start, Integer length, String filter, String selected, Integer treeLength) {
        EpicQueryDimensionMembersParam param = new EpicQueryDimensionMembersParam();
        param.setDimensionId(dimId);
        param.setStart(start);
        param.setLength(length);
        param.setFilter(filter);
        param.setSelectedNodeId(selected);
        param.setTreeLength(treeLength);
        EpicDimensionMembersResult result = new EpicAiBdService().queryDimensionMembers(param);
        return result == null ? null : result.getData();
    }

    private static List<String> rowNumbers(DimensionMembersData data) {
        return data.getRows().stream().map(EpicDimensionMembersResult.RowItem::getNumber).collect(Collectors.toList());
    }

    @Test
    void pageOfMembersWithTotalAndNonLeafTree() {
        SampleStore.synced();

        // The expected rows read as positions start through length, counted from 1: start 2 with
        // length 3 gives M02 and M03 out of 5 members.
        DimensionMembersData data = query("11002", 2, 3, null, null, null);

        assertEquals("选择期间", data.getTitle());
        assertEquals(5, data.getTotal());
        assertEquals(Arrays.asList("M02", "M03"), rowNumbers(data));
        assertEquals(Arrays.asList("number", "name"), data.getColumns().stream().map(EpicDimensionMembersResult.ColumnInfo::getKey).collect(Collectors.toList()));
        // Only two tree nodes come back: the root 13011 with an empty-string parent id, then Q1
        // under it.
        assertEquals(2, data.getTree().size());
        assertEquals("13011", data.getTree().get(0).getId());
        assertEquals("", data.getTree().get(0).getParentId());
        assertEquals("Q1", data.getTree().get(1).getNumber());
        assertEquals("13011", data.getTree().get(1).getParentId());
    }

    @Test
    void filterAndSelectedNodeNarrowTheRows() {
        SampleStore.synced();

        DimensionMembersData byText = query("11002", null, null, "季度", null, 1);
        assertEquals(Arrays.asList("Q1"), rowNumbers(byText));
        assertEquals(1, byText.getTotal());
        assertTrue(byText.getTree().isEmpty());

        // Selecting node 13012 limits the total to 3 members; start 1 with length 2 gives M01 and
        // M02.
        DimensionMembersData children = query("11002", 1, 2, null, "13012", 1);
        assertEquals(3, children.getTotal());
        assertEquals(Arrays.asList("M01", "M02"), rowNumbers(children));

        // A filter on "M0" gives a total of 3, whereas "季度" gave only Q1.
        assertEquals(3, query("11002", null, null, "M0", null, 1).getTotal());
    }

    @Test
    void nonNumericOrUnknownDimensionGivesNull() {
        SampleStore.synced();

        // Non-numeric, empty and unknown ids all give null, not an empty result.
        assertNull(query("Period", null, null, null, null, null));
        assertNull(query("", null, null, null, null, null));
        assertNull(query("424242", null, null, null, null, null));
    }
}

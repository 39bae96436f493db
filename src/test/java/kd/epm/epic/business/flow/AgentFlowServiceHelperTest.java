/*
 * Tests how stored flow operations and tasks become AgentFlowTask trees and canvas node lists.
 * Every test starts from SampleStore.reset() and one fixture: system parameter 7001, four
 * operations that differ in bizapp, enabled flag and sequence, and three tasks. In that fixture,
 * task 200 (type "0") holds an operation step, two sub-task links and an end node. Records are
 * built as DynamicObjects with obj, saved through SaveServiceHelper, and read back through the
 * helpers under test.
 */
package kd.epm.epic.business.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.common.flow.api.ActionParam;
import kd.epm.epic.common.flow.api.AgentFlowAction;
import kd.epm.epic.common.flow.api.AgentFlowTask;
import kd.epm.epic.common.flow.api.FlowCommonParam;
import kd.epm.epic.common.flow.canvas.FlowNode;

class AgentFlowServiceHelperTest {

    /** An object of the entity (or entry row of the owner) with the given field/value pairs. */
    private static DynamicObject obj(DynamicObject owner, String entity, Object... kv) {
        // With an owner, the entity name is taken as an entry collection of that owner and addNew
        // appends a row. Entry rows are therefore filled in before the parent is saved.
        DynamicObject o = owner == null ? new DynamicObject(entity) : owner.getDynamicObjectCollection(entity).addNew();
        // kv holds name and value pairs in turn. An odd length would read past the end of the
        // array.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Every operation gets two parameter rows in this order: period (string, required, linked to
     * system parameter 7001) and top (multi, no system parameter). The tests read them by index.
     */
    private static void op(long id, String bizApp, boolean enabled, int seq) {
        DynamicObject op = obj(null, "epic_flow_operation", "id", id, "number", "op" + id, "name", "Op " + id,
                "type", "query", "vector", "v" + id, "prompt", "p" + id, "issystem", true, "appid", "epic",
                "bizapp", bizApp, "isenable", enabled, "sequence", seq);
        obj(op, "paramentity", "paramnumber", "period", "paramtype", "string", "mustinput", true, "systemparam", 7001L);
        obj(op, "paramentity", "paramnumber", "top", "ismulti", "1");
        SaveServiceHelper.save(new DynamicObject[]{op});
    }

    /**
     * Each node array is {nodetype, bizid, bizname}. Every node gets the serial strategy, and the
     * task's sequence is its id.
     */
    private static void task(long id, String type, Object[]... nodes) {
        DynamicObject task = obj(null, "epic_flow_task", "id", id, "number", "t" + id, "name", "Task " + id,
                "type", type, "app", "epic", "bizapp", "epic", "isenable", true, "sequence", (int) id);
        for (Object[] node : nodes) {
            obj(task, "flownode", "nodetype", node[0], "bizid", node[1], "bizname", node[2], "execstrategy", "serial");
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    @BeforeEach
    void store() {
        SampleStore.reset();
        SaveServiceHelper.save(new DynamicObject[]{obj(null, "epic_flow_systemparam", "id", 7001L, "number", "sys_period",
                "name", "Period", "esindex", "epic_member", "issystem", true)});
        op(101L, "epic", true, 2);
        op(102L, "other", true, 3);
        // The canvas test expects 103 (blank bizapp, sequence 1) listed for app epic ahead of 101
        // (sequence 2). 102 (another app) and 104 (disabled) are left out of that list.
        op(103L, " ", true, 1);
        op(104L, "epic", false, 0);
        // 201 is a type "1" task with one operation. 202 only nests 201. Task 200 below is the
        // type "0" task that the tree test reads.
        task(201L, "1", new Object[]{"operation", 102L, "Sub step"});
        task(202L, "1", new Object[]{"subTask", 201L, "only nested"});
        task(200L, "0", new Object[]{"operation", 101L, "Step A"}, new Object[]{"subTask", 201L, "Sub"},
                new Object[]{"subTask", 202L, "Dropped"}, new Object[]{"end", 0L, "End"});
    }

    @Test
    void storedTaskBecomesAFlowTree() {
        // This saves id 200 again with only common parameter rows. The assertions below still see
        // t200's number and nodes, so the earlier task data is kept.
        DynamicObject main = obj(null, "epic_flow_task", "id", 200L);
        // The first common parameter is required and linked to 7001. The second has no system
        // parameter, so its getSystemParam() is null.
        obj(main, "commonparam", "commonnumber", "org", "commonmustinput", true, "commmonsystemparam", 7001L);
        obj(main, "commonparam", "commonnumber", "year");
        SaveServiceHelper.save(new DynamicObject[]{main});

        AgentFlowTask task = AgentFlowServiceHelper.queryInfoById(AgentFlowServiceHelper.TASK, 200L);

        assertEquals("t200", task.getNumber());
        // Only the operation node becomes an action. The subTask nodes go into getTasks(), and the
        // end node yields nothing.
        assertEquals(1, task.getActions().size());
        AgentFlowAction step = task.getActions().get(0);
        assertEquals("Step A", step.getName());
        assertEquals("serial", step.getExecStrategy());
        assertEquals(101L, step.getFlowId());
        // The parameters keep the row order from op(): period first, top second. The system
        // parameter is expanded into its number and index.
        ActionParam period = step.getParams().get(0);
        assertEquals("string", period.getType());
        assertEquals("sys_period", period.getSystemParam().getNumber());
        assertEquals("epic_member", period.getSystemParam().getEsIndex());
        assertTrue(step.getParams().get(1).isMulti());
        assertNull(step.getParams().get(1).getSystemParam());
        // 202 holds only a sub-task, no action of its own, so it is left out
        assertEquals(1, task.getTasks().size());
        assertEquals("Sub step", task.getTasks().get(0).getActions().get(0).getName());
        List<FlowCommonParam> common = task.getCommonParams();
        assertEquals("org", common.get(0).getNumber());
        assertEquals(7001L, common.get(0).getSystemParam().getId());
        assertNull(common.get(1).getSystemParam());

        // The API kind reads an operation by id and wraps it as a task of type "operation" with
        // that operation as its single action.
        AgentFlowTask api = AgentFlowServiceHelper.queryInfoById(AgentFlowServiceHelper.API, 101L);
        assertEquals("operation", api.getType());
        assertEquals("Op 101", api.getActions().get(0).getName());
        assertEquals(2, api.getActions().get(0).getParams().size());
    }

    @Test
    void missingRecordsAndBadTypes() {
        // A missing id gives an empty object with null fields, not a null result.
        assertNull(AgentFlowServiceHelper.getFlowOperationById(999L).getFlowId());
        assertNull(AgentFlowServiceHelper.getFlowTaskById(999L).getActions());
        task(300L, "0", new Object[]{"operation", 999L, "Gone"});
        // A node whose operation no longer exists still becomes an action named from its bizname,
        // but it has no number.
        AgentFlowAction gone = AgentFlowServiceHelper.getFlowTaskById(300L).getActions().get(0);
        assertEquals("Gone", gone.getName());
        assertNull(gone.getNumber());
        // Only the TASK and API constants are accepted as the kind. A raw node type such as
        // "operation" is rejected.
        assertThrows(IllegalArgumentException.class, () -> AgentFlowServiceHelper.queryInfoById("operation", 101L));
    }

    @Test
    void canvasListsEnabledNodesOfTheApp() {
        List<Long> ops = FlowNodeServiceHelper.getFlowNodeList("epic").stream().map(FlowNode::getId).collect(Collectors.toList());
        assertEquals(Arrays.asList(103L, 101L), ops);
        List<Long> tasks = FlowNodeServiceHelper.getFlowTaskList("epic").stream().map(FlowNode::getId).collect(Collectors.toList());
        // Only the type "1" tasks are listed, and each is typed as subTask. Task 200 of type "0"
        // is not in the list.
        assertEquals(Arrays.asList(201L, 202L), tasks);
        assertEquals("subTask", FlowNodeServiceHelper.getFlowTaskList("epic").get(0).getType());
        assertTrue(FlowCanvasServiceHelper.getFlowTaskList().isEmpty());
    }
}

/*
 * Supplies the node palette for a flow canvas. Enabled operations and enabled tasks of type "1"
 * are queried for a business app and turned into FlowNode and FlowTask entries, ordered by their
 * sequence field. createNode builds a plain map describing one canvas node.
 */
package kd.epm.epic.business.flow;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.common.flow.canvas.FlowNode;
import kd.epm.epic.common.flow.canvas.FlowTask;

/**
 * 流程节点获取
 */
public class FlowNodeServiceHelper {

    /**
     * 获取API节点
     */
    public static List<FlowNode> getFlowNodeList(String bizApp) {
        List<FlowNode> flowNodeList = Lists.newArrayList();
        // Rows tagged with a single-space bizapp are matched alongside those of the given app, and
        // the isenable condition is then added to the same filter.
        QFilter qFilter = new QFilter("bizapp", "=", bizApp).or("bizapp", "=", " ");
        qFilter.and("isenable", "=", true);
        // Only the five listed fields are selected, so only those can be read from each row.
        DynamicObjectCollection operationList = QueryServiceHelper.query("epic_flow_operation", "id,number,name,type,description", qFilter.toArray(), "sequence asc");
        for (DynamicObject operation : operationList) {
            FlowNode flowNode = new FlowNode();
            flowNode.setId(operation.getLong("id"));
            flowNode.setNumber(operation.getString("number"));
            flowNode.setName(operation.getString("name"));
            flowNode.setType(operation.getString("type"));
            flowNode.setDescription(operation.getString("description"));
            flowNodeList.add(flowNode);
        }
        return flowNodeList;
    }


    /**
     * 获取子任务节点
     */
    public static List<FlowTask> getFlowTaskList(String bizApp) {
        List<FlowTask> flowNodeList = Lists.newArrayList();
        QFilter qFilter = new QFilter("bizapp", "=", bizApp).or("bizapp", "=", " ");
        qFilter.and("type", "=", "1"); // 可作为子任务
        qFilter.and("isenable", "=", true);
        // Sorted by sequence ascending, the same as the operation list.
        DynamicObjectCollection taskList = QueryServiceHelper.query("epic_flow_task", "id,number,name,description", qFilter.toArray(), "sequence asc");
        for (DynamicObject task : taskList) {
            FlowTask flowTask = new FlowTask();
            flowTask.setId(task.getLong("id"));
            flowTask.setNumber(task.getString("number"));
            flowTask.setName(task.getString("name"));
            // "subTask" is the nodetype string that getFlowTaskById in AgentFlowServiceHelper
            // expands by loading the referenced task recursively.
            flowTask.setType("subTask"); // 子流程
            flowTask.setDescription(task.getString("description"));
            flowNodeList.add(flowTask);
        }
        return flowNodeList;
    }

    /**
     * Each call returns a new mutable map with the five keys stored as given; HashMap accepts null
     * values, so missing arguments appear as null entries.
     */
    public static Map<String, Object> createNode(String id, String type, String label, String nodeType, String description) {
        Map<String, Object> node = Maps.newHashMap();
        node.put("id", id);
        node.put("type", type);
        node.put("label", label);
        node.put("nodeType", nodeType);
        node.put("description", description);
        return node;
    }
}

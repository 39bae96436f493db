/*
 * Turns stored flow definitions into AgentFlowTask trees. queryInfoById dispatches on a type
 * string to one of two loaders. A single operation record becomes a task holding exactly one
 * action. A task record becomes a task whose operation nodes become actions and whose sub-task
 * nodes are loaded recursively through the same loader. Both paths share genAgentFlowAction to map
 * an operation record and its parameter rows onto an action, and a missing record yields a blank
 * AgentFlowTask rather than null or an exception.
 */
package kd.epm.epic.business.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epic.common.flow.api.ActionParam;
import kd.epm.epic.common.flow.api.AgentFlowAction;
import kd.epm.epic.common.flow.api.AgentFlowTask;
import kd.epm.epic.common.flow.api.FlowCommonParam;
import kd.epm.epic.common.flow.api.FlowSystemParam;

public class AgentFlowServiceHelper {

	/**
	 * Type stamped on tasks built from a single operation record, and the nodetype value that
	 * marks an operation node inside a task's node list.
	 */
	public static final String OPERATION = "operation";
	public static final String API = "api";
	public static final String TASK = "task";

	private static final Log logger = LogFactory.getLog(AgentFlowServiceHelper.class);

	/**
	 * Only "api" and "task" are accepted; any other value, null included, throws
	 * IllegalArgumentException, because equals is called on the constants rather than on type.
	 */
	public static AgentFlowTask queryInfoById(String type, Long id) {
		AgentFlowTask agentFlowTask;
		if (API.equals(type)) {
			agentFlowTask = getFlowOperationById(id);
		} else if (TASK.equals(type)) {
			agentFlowTask = getFlowTaskById(id);
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return agentFlowTask;
	}

	/**
	 * Loads one epic_flow_operation record and wraps it as a one-action task with the record's
	 * number, name and vector; the type is set to OPERATION even though the caller reached it with
	 * "api".
	 */
	public static AgentFlowTask getFlowOperationById(Long operationId) {
		logger.info("getFlowOperationById operationId: {}", operationId);
		DynamicObject flowOperation = BusinessDataServiceHelper.loadSingle(operationId, "epic_flow_operation");
		AgentFlowTask agentFlowTask = new AgentFlowTask();
		// A missing record gives a blank task with nothing set, so callers test its fields, not
		// the reference.
		if (flowOperation == null) {
			return agentFlowTask;
		}

		agentFlowTask.setFlowId(operationId);
		agentFlowTask.setType(OPERATION);
		agentFlowTask.setNumber(flowOperation.getString("number"));
		agentFlowTask.setName(flowOperation.getString("name"));
		agentFlowTask.setVector(flowOperation.getString("vector"));

		// The operation itself is the only action, so this list always holds exactly one element.
		List<AgentFlowAction> actions = new ArrayList<>(10);
		AgentFlowAction action = genAgentFlowAction(flowOperation);
		actions.add(action);
		agentFlowTask.setActions(actions);

		logger.info("getFlowOperationById end - agentFlowTask: {}", agentFlowTask);
		return agentFlowTask;
	}

	/**
	 * Copies an operation record's header fields and each paramentity row onto an AgentFlowAction,
	 * with an optional linked system parameter per row. Any exception is logged and swallowed, so
	 * an action is always returned, possibly only partly filled: if api is null, the first getter
	 * throws and an action with no fields set comes back.
	 */
	public static AgentFlowAction genAgentFlowAction(DynamicObject api) {
		logger.info("genAgentFlowAction api: {}", api);
		AgentFlowAction action = new AgentFlowAction();
		try {
			action.setFlowId(api.getLong("id"));
			action.setNumber(api.getString("number"));
			action.setName(api.getString("name"));
			action.setType(api.getString("type"));
			action.setVector(api.getString("vector"));
			action.setParamGuide(api.getString("paramguide"));
			action.setPrompt(api.getString("prompt"));
			action.setOpenPage(api.getString("openpage"));
			action.setOpenPageParam(api.getString("openpageparam"));
			action.setSystem(api.getBoolean("issystem"));
			action.setApp(api.getString("appid"));
			DynamicObjectCollection paramEntity = api.getDynamicObjectCollection("paramentity");
			// With no parameter rows, setParams is never called and the params field keeps its
			// default.
			if (paramEntity == null || paramEntity.isEmpty()) {
				return action;
			}
			List<ActionParam> params = new ArrayList<>(10);
			for (DynamicObject param : paramEntity) {
				ActionParam actionParam = new ActionParam();
				actionParam.setNumber(param.getString("paramnumber"));
				actionParam.setName(param.getString("paramname"));
				actionParam.setVector(param.getString("paramvector"));
				actionParam.setControlType(param.getString("controltype"));
				actionParam.setBaseData(param.getString("basedata"));
				actionParam.setType(param.getString("paramtype"));
				actionParam.setMustInput(param.getBoolean("mustinput"));
				actionParam.setMulti(param.getBoolean("ismulti"));
				actionParam.setValueJson(param.getString("valuejson"));
				// systemparam is a referenced record; when it is empty, the ActionParam gets no
				// system parameter.
				DynamicObject systemParam = param.getDynamicObject("systemparam");
				if (systemParam != null) {
					FlowSystemParam flowSystemParam = new FlowSystemParam(
							systemParam.getLong("id"),
							systemParam.getString("number"),
							systemParam.getString("name"));
					flowSystemParam.setVector(systemParam.getString("vector"));
					flowSystemParam.setControlType(systemParam.getString("controltype"));
					flowSystemParam.setBaseData(systemParam.getString("basedata"));
					flowSystemParam.setMustInput(systemParam.getBoolean("mustinput"));
					flowSystemParam.setMulti(systemParam.getBoolean("ismulti"));
					flowSystemParam.setValueJson(systemParam.getString("valuejson"));
					flowSystemParam.setApp(systemParam.getString("appid"));
					flowSystemParam.setEsIndex(systemParam.getString("esindex"));
					flowSystemParam.setSystem(systemParam.getBoolean("issystem"));
					actionParam.setSystemParam(flowSystemParam);
				}
				params.add(actionParam);
			}
			action.setParams(params);
		} catch (Exception e) {
			logger.error("genAgentFlowAction error: ", e);
		}
		return action;
	}

	/**
	 * Builds a task from an epic_flow_task record and walks its flownode rows in order: operation
	 * nodes load their operation record and become actions, and "subTask" nodes call this method
	 * again and become child tasks. Common parameters are mapped afterwards from the commonparam
	 * rows.
	 */
	public static AgentFlowTask getFlowTaskById(Long taskId) {
		DynamicObject flowTask = BusinessDataServiceHelper.loadSingle(taskId, "epic_flow_task");
		AgentFlowTask agentFlowTask = new AgentFlowTask();
		if (flowTask == null) {
			return agentFlowTask;
		}

		agentFlowTask.setFlowId(taskId);
		agentFlowTask.setType(flowTask.getString("type"));
		agentFlowTask.setNumber(flowTask.getString("number"));
		agentFlowTask.setName(flowTask.getString("name"));
		agentFlowTask.setVector(flowTask.getString("vector"));
		agentFlowTask.setSystem(flowTask.getBoolean("issystem"));
		agentFlowTask.setApp(flowTask.getString("app"));

		DynamicObjectCollection nodes = flowTask.getDynamicObjectCollection("flownode");
		// Actions and child tasks are set only when at least one node exists; otherwise both
		// fields keep their defaults.
		if (nodes != null && !nodes.isEmpty()) {
			List<AgentFlowAction> actionList = new ArrayList<>(10);
			List<AgentFlowTask> taskList = new ArrayList<>(10);
			for (DynamicObject node : nodes) {
				Long bizId = node.getLong("bizid");

				// Node types other than OPERATION and "subTask" are skipped without error.
				if (OPERATION.equals(node.getString("nodetype"))) {
					DynamicObject flowOperation = BusinessDataServiceHelper.loadSingle(bizId, "epic_flow_operation");
					// If the referenced operation does not load, genAgentFlowAction catches the
					// failure and returns an empty action, which is still added here.
					AgentFlowAction agentFlowAction = genAgentFlowAction(flowOperation);
					agentFlowAction.setExecStrategy(node.getString("execstrategy"));
					// The node's bizname overrides the operation name copied by
					// genAgentFlowAction, so one operation can carry different labels in different
					// tasks.
					agentFlowAction.setName(node.getString("bizname"));
					actionList.add(agentFlowAction);
				} else if ("subTask".equals(node.getString("nodetype"))) {
					// Each nested sub-task is fully built, including its own nodes and common
					// parameters, before the loop moves on.
					AgentFlowTask subTask = getFlowTaskById(bizId);
					// A sub-task is kept only if it has direct actions; one whose nodes are all
					// sub-tasks, or whose record failed to load, is dropped together with its
					// children.
					if (subTask.getActions() != null && !subTask.getActions().isEmpty()) {
						taskList.add(subTask);
					}
				}
			}

			agentFlowTask.setActions(actionList);
			agentFlowTask.setTasks(taskList);
		}

		// Common parameter rows use "common"-prefixed field names but map onto the same shape as
		// action parameters, including an optional system parameter.
		DynamicObjectCollection commonParams = flowTask.getDynamicObjectCollection("commonparam");
		if (commonParams != null && !commonParams.isEmpty()) {
			List<FlowCommonParam> commonParamList = new ArrayList<>(10);
			for (DynamicObject param : commonParams) {
				FlowCommonParam flowCommonParam = new FlowCommonParam();
				flowCommonParam.setNumber(param.getString("commonnumber"));
				flowCommonParam.setName(param.getString("commonname"));
				flowCommonParam.setVector(param.getString("commonvector"));
				flowCommonParam.setControlType(param.getString("commoncontroltype"));
				flowCommonParam.setBaseData(param.getString("commonbasedata"));
				flowCommonParam.setMustInput(param.getBoolean("commonmustinput"));
				flowCommonParam.setMulti(param.getBoolean("commonismulti"));
				flowCommonParam.setValueJson(param.getString("commonvaluejson"));
				DynamicObject systemParam = param.getDynamicObject("commmonsystemparam");
				if (systemParam != null) {
					FlowSystemParam flowSystemParam = new FlowSystemParam(
							systemParam.getLong("id"),
							systemParam.getString("number"),
							systemParam.getString("name"));
					flowSystemParam.setVector(systemParam.getString("vector"));
					flowSystemParam.setControlType(systemParam.getString("controltype"));
					flowSystemParam.setBaseData(systemParam.getString("basedata"));
					flowSystemParam.setMustInput(systemParam.getBoolean("mustinput"));
					flowSystemParam.setMulti(systemParam.getBoolean("ismulti"));
					flowSystemParam.setValueJson(systemParam.getString("valuejson"));
					flowSystemParam.setEsIndex(systemParam.getString("esindex"));
					flowSystemParam.setSystem(systemParam.getBoolean("issystem"));
					flowCommonParam.setSystemParam(flowSystemParam);
				}
				commonParamList.add(flowCommonParam);
			}
			agentFlowTask.setCommonParams(commonParamList);
		}

		return agentFlowTask;
	}
}

/*
 * Mutable bean for a flow task that can nest. The tasks field holds further AgentFlowTask objects,
 * so a flow forms a tree whose nodes each carry AgentFlowAction steps and shared FlowCommonParam
 * entries. There is nothing beyond accessors and toString.
 */
package kd.epm.epic.common.flow.api;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** An agent flow: its actions, its sub-tasks and the parameters they share. */
public class AgentFlowTask {

    /**
     * Boxed Long, so it can be null before an id is assigned.
     */
    private Long flowId;
    private String type;
    private String number;
    private String name;
    private String vector;
    private boolean system;
    private String app;
    private List<AgentFlowAction> actions;
    /**
     * Sub-tasks of the same type. Like actions and commonParams, the list is stored by reference
     * and is null until set.
     */
    private List<AgentFlowTask> tasks;
    private List<FlowCommonParam> commonParams;

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVector() {
        return vector;
    }

    public void setVector(String vector) {
        this.vector = vector;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public List<AgentFlowAction> getActions() {
        return actions;
    }

    public void setActions(List<AgentFlowAction> actions) {
        this.actions = actions;
    }

    public List<AgentFlowTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<AgentFlowTask> tasks) {
        this.tasks = tasks;
    }

    public List<FlowCommonParam> getCommonParams() {
        return commonParams;
    }

    public void setCommonParams(List<FlowCommonParam> commonParams) {
        this.commonParams = commonParams;
    }

    @Override
    public String toString() {
        // fastjson serialises through the getters, so the string includes nested tasks, actions
        // and their parameters; under fastjson's default, null fields are left out.
        return JSON.toJSONString(this);
    }
}

/*
 * Mutable bean with no logic: values go in through setters and come out through getters, with no
 * checks. An AgentFlowTask holds these in its actions list, and each action keeps its own
 * ActionParam list beside the task's shared commonParams. Until they are set, reference fields are
 * null, flowId is 0 and system is false.
 */
package kd.epm.epic.common.flow.api;

import java.util.List;

/** One step of an agent flow: a flow operation with its parameters. */
public class AgentFlowAction {

    /**
     * Primitive, so an unset id reads as 0, whereas AgentFlowTask.flowId is a Long that can stay
     * null.
     */
    private long flowId;
    private String number;
    private String name;
    private String type;
    private String vector;
    private String paramGuide;
    private String prompt;
    private String openPage;
    private String openPageParam;
    private boolean system;
    private String app;
    /**
     * Null until setParams is called. The setter keeps the given list itself and the getter hands
     * it back, so changes made through either reference show in this action.
     */
    private List<ActionParam> params;
    /**
     * Free text; this class neither parses it nor checks it against allowed values.
     */
    private String execStrategy;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVector() {
        return vector;
    }

    public void setVector(String vector) {
        this.vector = vector;
    }

    public String getParamGuide() {
        return paramGuide;
    }

    public void setParamGuide(String paramGuide) {
        this.paramGuide = paramGuide;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getOpenPage() {
        return openPage;
    }

    public void setOpenPage(String openPage) {
        this.openPage = openPage;
    }

    public String getOpenPageParam() {
        return openPageParam;
    }

    public void setOpenPageParam(String openPageParam) {
        this.openPageParam = openPageParam;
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

    public List<ActionParam> getParams() {
        return params;
    }

    public void setParams(List<ActionParam> params) {
        this.params = params;
    }

    public String getExecStrategy() {
        return execStrategy;
    }

    public void setExecStrategy(String execStrategy) {
        this.execStrategy = execStrategy;
    }
}

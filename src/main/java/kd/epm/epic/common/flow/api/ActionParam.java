/*
 * AgentFlowAction.params holds these; apart from type, every field comes from FlowCommonParam.
 */
package kd.epm.epic.common.flow.api;

/** A parameter of one flow action: a common parameter plus its value type. */
public class ActionParam extends FlowCommonParam {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * Each constant carries a lowercase id string returned by id(); the constant's own name differs
 * from it only in case, so matching node names needs id() and not name().
 */
package kd.epm.epic.common.diagnosis.enums;

/** Node names of the agent's workflow that the chat listener acts on (matched as parts of the node name). */
public enum MasterNodeType {
    WORKFLOW_START("workflow_start"),
    KNOWLEDGE_QA_REFERENCES("knowledge_qa_references"),
    FLOW_OPERATE_NODE("flow_operate_node");

    private final String id;

    MasterNodeType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}

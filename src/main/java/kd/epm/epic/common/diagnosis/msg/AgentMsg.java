/*
 * Subclasses supply the type string through getType; the base class holds no state.
 */
package kd.epm.epic.common.diagnosis.msg;

/** A message of the chat, serialised with its type. */
public abstract class AgentMsg {

    public abstract String getType();
}

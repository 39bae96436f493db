/*
 * Each constant maps to a one-digit string code from 1 to 8 through getValue; the codes are
 * strings, not ints, so comparisons must use the string form.
 */
package kd.epm.epic.common.diagnosis.enums;

/** Message types of the chat history rows (msgtype). */
public enum MsgTypeEnum {
    QUESTION("1"),
    OK("2"),
    CANCEL("3"),
    ANSWER("4"),
    FOLLOW_UP("5"),
    CLARIFY_RESULT("6"),
    METHOD_PARAM("7"),
    DATA_QUERY("8");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * One agent parameter as an immutable triple of type, label and value, all fixed by the
 * constructor and stored as given, nulls included.
 */
package kd.epm.epic.business.assistant;

public class IAgentParam {
    private final String type;
    private final String label;
    private final String value;

    public IAgentParam(String type, String label, String value) {
        this.type = type;
        this.label = label;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Mutable parameter bean, used directly in AgentFlowTask.commonParams and as the base of
 * ActionParam and FlowSystemParam, so every field here is shared by all three. It only stores
 * values; mustInput and multi default to false.
 */
package kd.epm.epic.common.flow.api;

/** A parameter shared by all actions of a flow task. */
public class FlowCommonParam {

    private String number;
    private String name;
    private String vector;
    private String controlType;
    private String baseData;
    private boolean mustInput;
    private boolean multi;
    /**
     * The parameter's value kept as JSON text; nothing in this class parses or checks it.
     */
    private String valueJson;
    /**
     * Optional binding to a system parameter. Because FlowSystemParam extends this class, it
     * inherits a systemParam field of its own.
     */
    private FlowSystemParam systemParam;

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

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseData() {
        return baseData;
    }

    public void setBaseData(String baseData) {
        this.baseData = baseData;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getValueJson() {
        return valueJson;
    }

    public void setValueJson(String valueJson) {
        this.valueJson = valueJson;
    }

    public FlowSystemParam getSystemParam() {
        return systemParam;
    }

    public void setSystemParam(FlowSystemParam systemParam) {
        this.systemParam = systemParam;
    }
}

/*
 * Value types for an indicator column, each with a string key and two flags; at most one of yoy
 * and qoq is true, and EPM_ORIGINAL has neither.
 */
package kd.epm.epic.common.enums;

public enum ValueTypeEnum {
    EPM_ORIGINAL("EPM_ORIGINAL", false, false),
    EPM_YOY_VALUE("EPM_YOY_VALUE", true, false),
    EPM_QOQ_VALUE("EPM_QOQ_VALUE", false, true);

    private final String value;
    private final boolean yoy;
    private final boolean qoq;

    ValueTypeEnum(String value, boolean yoy, boolean qoq) {
        this.value = value;
        this.yoy = yoy;
        this.qoq = qoq;
    }

    public String getValue() {
        return value;
    }

    public boolean isYoy() {
        return yoy;
    }

    public boolean isQoq() {
        return qoq;
    }

    public static ValueTypeEnum getByValue(String value) {
        for (ValueTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // Unmatched or null keys give null, unlike ShowUnitEnum.getByValue;
        // IndicatorValueUtil.calcValueType then returns null.
        return null;
    }
}

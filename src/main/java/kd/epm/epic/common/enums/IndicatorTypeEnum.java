/*
 * Indicator kinds, each tied to a string code that getValue returns: "1" for BASE_INDICATOR and
 * "2" for CALC_INDICATOR.
 */
package kd.epm.epic.common.enums;

public enum IndicatorTypeEnum {
    BASE_INDICATOR("1"),
    CALC_INDICATOR("2");

    private final String value;

    IndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Display units, each tied to a string code from "1" to "7"; getByValue finds a code by a linear
 * scan.
 */
package kd.epm.epic.common.enums;

public enum ShowUnitEnum {
    ORIGINAL("1"),
    THOUSAND("2"),
    TEN_THOUSAND("3"),
    HUNDRED_THOUSAND("4"),
    MILLION("5"),
    HUNDRED_MILLION("6"),
    PERCENT("7");

    private final String value;

    ShowUnitEnum(String value) {
        this.value = value;
    }

    public static ShowUnitEnum getByValue(String value) {
        for (ShowUnitEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // Any unmatched code, null included, falls back to ORIGINAL rather than null.
        return ORIGINAL;
    }
}

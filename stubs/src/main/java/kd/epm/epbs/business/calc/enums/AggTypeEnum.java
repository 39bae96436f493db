// Stand-in for the base module's aggregation types, by stored code.
package kd.epm.epbs.business.calc.enums;

public enum AggTypeEnum {

    SUM("1"), COUNT("2"), AVG("3"), MAX("4"), MIN("5");

    private final String value;

    AggTypeEnum(String value) {
        this.value = value;
    }

    /** The type of the code, or null for an unknown one. */
    public static AggTypeEnum getByValue(String value) {
        for (AggTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

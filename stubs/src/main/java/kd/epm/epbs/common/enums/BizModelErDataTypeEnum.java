// Stand-in for the base module's business model field data types (the codes stored in dims.datatype).
package kd.epm.epbs.common.enums;

public enum BizModelErDataTypeEnum {

    TEXT("text"),
    NUMBER("number"),
    DATE("date");

    private final String value;

    BizModelErDataTypeEnum(String value) {
        this.value = value;
    }

    /** The type with the given code, or null. */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String value) {
        for (BizModelErDataTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

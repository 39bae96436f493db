// Stand-in for the base module's business model types (the codes stored in epic_bizmodel.type).
package kd.epm.epbs.common.enums.model;

public enum EpicBizModelTypeEnum {

    SINGLE("1", "单度量"),
    MULTI("2", "多度量"),
    EXT_SINGLE("3", "扩展单度量"),
    EXT_MULTI("4", "扩展多度量");

    private final String value;
    private final String desc;

    EpicBizModelTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /** The type with the given code, or null. */
    public static EpicBizModelTypeEnum getByValue(String value) {
        for (EpicBizModelTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The description of the type with the given code, or null for an unknown code. */
    public static String getDesc(String value) {
        EpicBizModelTypeEnum e = getByValue(value);
        return e == null ? null : e.desc;
    }
}

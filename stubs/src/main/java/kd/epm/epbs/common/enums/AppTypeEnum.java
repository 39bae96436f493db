// Stand-in for the base module's application types: the suite apps that own models, with their
// service routing (cloud and micro-service app ids).
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {

    EPBS("epbs", "基础服务"),
    EPIC("epic", "智能分析"),
    EB("eb", "预算"),
    CM("cm", "合并");

    private static final String CLOUD = "epm";

    private final String appNum;
    private final String desc;

    AppTypeEnum(String appNum, String desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    /** The app id, also used as the app's tree node id. */
    public String getAppId() {
        return appNum;
    }

    public String getDesc() {
        return desc;
    }

    /** The cloud that hosts the app's services. */
    public String getColudNum() {
        return CLOUD;
    }

    /** The app id that the app's micro services are registered under. */
    public String getMserivceAppId() {
        return appNum;
    }

    public boolean isEbApp() {
        return this == EB;
    }

    public boolean isCMApp() {
        return this == CM;
    }

    /** A null or empty number means no source app, i.e. the base module (EPBS); an unknown number gives null. */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        if (appNum == null || appNum.isEmpty()) {
            return EPBS;
        }
        for (AppTypeEnum type : values()) {
            if (type.appNum.equalsIgnoreCase(appNum)) {
                return type;
            }
        }
        return null;
    }
}

// Stand-in for the base module's dimension types; getValue() is the code stored in epbs_dimtype.type.
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {

    Entity("Entity"),
    Account("Account"),
    Year("Year"),
    Period("Period"),
    Scenario("Scenario"),
    Version("Version"),
    Currency("Currency"),
    Metric("Metric"),
    Custom("Custom");

    private final String value;

    DimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

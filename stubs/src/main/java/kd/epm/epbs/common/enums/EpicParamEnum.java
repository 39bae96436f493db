// Stand-in for the base module's parameter keys of this app: groups and the keys read in them.
// getNumber() is the name looked up as a system property or in epic-settings.properties.
package kd.epm.epbs.common.enums;

public enum EpicParamEnum {

    EPIC_PARAMS("epic_params"),
    AGENT_URL("agent_url"),
    VECTOR_BULK_LIMIT("vector_bulk_limit"),
    INDICATOR_QUERY_DATA_COUNT("indicator_query_data_count"),
    EPIC_APP_PARAMS("epic_app_params"),
    APP_ID("app_id"),
    API_SECRET("api_secret"),
    ANALYSIS_AGENT("analysis_agent"),
    BUDGET_AGENT("budget_agent"),
    MASTER_CONTROLLER("master_controller");

    private final String number;

    EpicParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Describes one agent: its code, display name and icon, an optional plugin config, a parameter
 * list and the domains it belongs to. It is a mutable bean filled by setters, and every field
 * starts null or false.
 */
package kd.epm.epic.business.assistant;

import java.util.List;

public class IAgent {
    private String code;
    private String name;
    private String icon;
    /**
     * Stored apart from params, so it can be true while params is null or empty; nothing here
     * keeps the two in step.
     */
    private boolean hasParams;
    private IAgentPluginConfig pluginConfig;
    private List<IAgentParam> params;
    private List<String> domains;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isHasParams() {
        return hasParams;
    }

    public void setHasParams(boolean hasParams) {
        this.hasParams = hasParams;
    }

    public IAgentPluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public void setPluginConfig(IAgentPluginConfig pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    public List<IAgentParam> getParams() {
        return params;
    }

    public void setParams(List<IAgentParam> params) {
        this.params = params;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }
}

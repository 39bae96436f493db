/*
 * Holds an agent plugin's settings as a mutable bean: a plugin URL, the event names it supports,
 * and a rerender flag, with getters returning the stored references as they are.
 */
package kd.epm.epic.business.assistant;

import java.util.List;

/**
 * 智能代理插件配置
 */
public class IAgentPluginConfig {
    private String pluginUrl;
    private List<String> supportedEvents;
    /**
     * A Boolean, so it stays null until set, which callers can tell apart from false.
     */
    private Boolean rerender;

    public String getPluginUrl() {
        return pluginUrl;
    }

    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    public List<String> getSupportedEvents() {
        return supportedEvents;
    }

    public void setSupportedEvents(List<String> supportedEvents) {
        this.supportedEvents = supportedEvents;
    }

    public Boolean getRerender() {
        return rerender;
    }

    public void setRerender(Boolean rerender) {
        this.rerender = rerender;
    }
}

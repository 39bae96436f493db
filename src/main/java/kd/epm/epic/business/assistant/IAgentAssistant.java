/*
 * Describes an assistant by number, name, icon and a type string, with its own plugin config, the
 * categories it offers and the agents it holds. It is a mutable bean whose fields stay null until
 * their setters run, and the lists are stored as given.
 */
package kd.epm.epic.business.assistant;

import java.util.List;

public class IAgentAssistant {
    private String number;
    private String name;
    private String icon;
    private String type;
    /**
     * Separate from each IAgent's own pluginConfig; nothing here relates the two.
     */
    private IAgentPluginConfig pluginConfig;
    private List<IAgentCategory> categories;
    private List<IAgent> agents;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IAgentPluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public void setPluginConfig(IAgentPluginConfig pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    public List<IAgentCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<IAgentCategory> categories) {
        this.categories = categories;
    }

    public List<IAgent> getAgents() {
        return agents;
    }

    public void setAgents(List<IAgent> agents) {
        this.agents = agents;
    }
}

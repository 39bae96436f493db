/*
 * A serialisable kanban entry: id, number, name, a default flag, created and updated times kept as
 * strings, and its configuration as a raw JSON string.
 */
package kd.epm.epic.business.kanban;

import java.io.Serializable;

public class KanbanItemDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * The getter is getIsDefault rather than isDefault, so bean introspection sees a property
     * named isDefault.
     */
    private boolean isDefault;
    private String createdAt;
    private String updatedAt;
    /**
     * Kept as text; nothing here parses or checks the JSON.
     */
    private String configJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }
}

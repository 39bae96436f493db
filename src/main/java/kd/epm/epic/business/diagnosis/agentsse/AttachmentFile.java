/*
 * A serialisable attachment described by name, type and url strings, all null until set; nothing
 * here checks the url or reads the file.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import java.io.Serializable;

public class AttachmentFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

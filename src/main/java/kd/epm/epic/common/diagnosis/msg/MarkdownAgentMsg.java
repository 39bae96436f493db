/*
 * getType always returns markdown, while content and attachments are plain fields that start null
 * and are set by setters.
 */
package kd.epm.epic.common.diagnosis.msg;

import java.util.List;

/** A markdown text message with its attachments: {"type":"markdown","content":..,"attachments":[..]}. */
public class MarkdownAgentMsg extends AgentMsg {

    private String content;
    /**
     * Typed List<Object>, so any object fits as an attachment; nothing here limits it to
     * AttachmentFile.
     */
    private List<Object> attachments;

    @Override
    public String getType() {
        return "markdown";
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Object> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Object> attachments) {
        this.attachments = attachments;
    }
}

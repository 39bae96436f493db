/*
 * Holds the request sent for one streamed answer: session id, question, attachments, history,
 * intervention data and extra params. It can be filled through setters or through the nested
 * Builder, whose build() copies each builder field into a new ChatRequest through the setters.
 * Setters and the builder store the given references as they are, so later changes to a passed map
 * or list show up in the request.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 流式问答接口请求参数
 *
 */

public class ChatRequest {

    /** 用户会话ID */
    private String chatSessionId;

    /** 用户提问内容 */
    private String userQuestion;

    /** 附件列表 */
    private List<AttachmentFile> attachments = new ArrayList<>(1);

    /** 历史对话 */
    private Map<String, Object> history;

    /** 干预信息，如果需要的话 */
    private Map<String, Object> interventionData;

    /**
     * Extra JSON parameters that travel with the request; the builder carries them like the other
     * fields.
     */
    private JSONObject params;

    public ChatRequest() {
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    /**
     * Sets only the question; every other field stays at its default, with attachments an empty
     * list.
     */
    public ChatRequest(String userQuestion) {

        this.userQuestion = userQuestion;
    }

    public String getChatSessionId() {

        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {

        this.chatSessionId = chatSessionId;
    }

    public String getUserQuestion() {

        return userQuestion;
    }

    public void setUserQuestion(String userQuestion) {

        this.userQuestion = userQuestion;
    }

    public List<AttachmentFile> getAttachments() {

        return attachments;
    }

    public void setAttachments(List<AttachmentFile> attachments) {

        this.attachments = attachments;
    }

    public Map<String, Object> getHistory() {

        return history;
    }

    public void setHistory(Map<String, Object> history) {

        this.history = history;
    }

    public Map<String, Object> getInterventionData() {

        return interventionData;
    }

    public void setInterventionData(Map<String, Object> interventionData) {

        this.interventionData = interventionData;
    }

    // Builder模式实现
    public static Builder builder() {

        return new Builder();
    }

    /**
     * Collects values and returns itself from each setter so calls can be chained; nothing is
     * checked, and any field left unset is null in the built request.
     */
    public static class Builder {

        private String chatSessionId;

        private String userQuestion;

        private List<AttachmentFile> attachments;

        private Map<String, Object> history;

        private Map<String, Object> interventionData;

        private JSONObject params;

        public Builder chatSessionId(String chatSessionId) {

            this.chatSessionId = chatSessionId;
            return this;
        }

        public Builder userQuestion(String userQuestion) {

            this.userQuestion = userQuestion;
            return this;
        }

        public Builder attachments(List<AttachmentFile> attachments) {

            this.attachments = attachments;
            return this;
        }

        public Builder history(Map<String, Object> history) {

            this.history = history;
            return this;
        }

        public Builder interventionData(Map<String, Object> interventionData) {

            this.interventionData = interventionData;
            return this;
        }

        public Builder params(JSONObject params) {
            this.params = params;
            return this;
        }

        /**
         * Each call builds a new request from the current builder values, so one builder can
         * produce several requests that share the same maps and lists.
         */
        public ChatRequest build() {

            ChatRequest request = new ChatRequest();
            request.setChatSessionId(this.chatSessionId);
            request.setUserQuestion(this.userQuestion);
            request.setAttachments(this.attachments);
            request.setHistory(this.history);
            request.setInterventionData(this.interventionData);
            request.setParams(this.params);
            return request;
        }
    }
}

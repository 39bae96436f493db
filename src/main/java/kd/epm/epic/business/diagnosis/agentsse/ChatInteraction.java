/*
 * Takes one chat message from the web client as JSON, validates its text and routes it by the
 * confirm field: a new question, a confirm or cancel of an intervention card, or a stop. A
 * question or confirm is streamed through ChatApiClient.execSse, tagged with a run id and with the
 * agent configs merged from parameter settings. The cache key identifyId + "_runId" is shared
 * state: it is written when an intervention carries its own run id or when a reject message is
 * pushed, and a later stop reads it to end that run. Rejections and failures are pushed to the
 * client as a single markdown message on their run, which is then ended.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epic.business.diagnosis.helper.ChatHistoryWfHelper;
import kd.epm.epic.common.diagnosis.cache.SSECache;
import kd.epm.epic.common.diagnosis.enums.MsgTypeEnum;
import kd.epm.epic.common.diagnosis.msg.MarkdownAgentMsg;
import kd.epm.epic.common.diagnosis.utils.InputSecurityValidator;

public class ChatInteraction {
    private final static Log LOG = LogFactory.getLog(ChatInteraction.class);

    /**
     * Values of the message's confirm field that pick the branch in execSseWebChat; any other
     * value, or no field, is handled as a new question.
     */
    private final static String OK = "ok";
    private final static String CANCEL = "cancel";
    private final static String STOP = "stop";

    /**
     * 问答接口
     * 有多个型态，会话型态的有干预信息
     *
     * @param clientId   连接会话ID
     * @param identifyId 唯一标识ID
     * @param msg        内容
     */
    public static void execSseWebChat(String clientId, String identifyId, String msg, String agentInfo) {

        try {
            JSONObject history = new JSONObject();
            JSONObject jsonObject = JSONObject.parseObject(msg);
            String confirm = jsonObject.getString("confirm");
            String confirmInfo = jsonObject.getString("confirmInfo");
            Object content = jsonObject.get("content");
            String attachments = jsonObject.getString("attachments");
            // An empty or missing attachments field gives an empty list, so later calls never
            // receive null here.
            List<AttachmentFile> attachmentFiles = StringUtils.isEmpty(attachments) ? new ArrayList<>(1) : JSONArray.parseArray(attachments, AttachmentFile.class);
            String question = "";
            // A fresh run id as 32 hex characters; it is kept unless the intervention content
            // carries its own runId.
            String runId = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> interventionData = new HashMap<>();
            // A plain string is the user's question; an array or object is an intervention, and
            // then question stays "". A null or other type leaves both the question and the
            // intervention empty.
            if (content instanceof String) {
                question = content.toString();
            } else if (content instanceof JSONArray) {
                // Only the first element of an array payload is used. An empty array or a non-map
                // element throws and ends in the catch below.
                interventionData = (Map<String, Object>) ((JSONArray) content).get(0);
                runId = cacheRunIdFromIntervention(runId, identifyId, interventionData);
            } else if (content instanceof JSONObject) {
                interventionData = ((JSONObject) content).getInnerMap();
                runId = cacheRunIdFromIntervention(runId, identifyId, interventionData);
            }

            // Runs after the run id is settled, so a rejection is pushed on the intervention's own
            // run when it has one.
            InputSecurityValidator.ValidationResult securityResult = InputSecurityValidator.validateAll(question, confirmInfo);
            if (!securityResult.isSafe()) {
                LOG.warn("ChatInteraction execSseWebChat blocked unsafe input, identifyId={}, riskType={}, hit={}",
                        identifyId, securityResult.getRiskType(), securityResult.getHit());
                pushSecurityRejectMessage(identifyId, runId, securityResult.getMessage());
                return;
            }

            // 检查 Agent 配置，注入到 agentInfo 中
            JSONObject agentInfoJson = new JSONObject();
            // With no agentInfo the run id and configs go into a new object.
            if (!StringUtils.isEmpty(agentInfo)) {
                agentInfoJson = JSONObject.parseObject(agentInfo);
            }
            agentInfoJson.put("runId", runId);
            // Only a non-empty merge of the three agent configs is attached under agent_configs.
            JSONObject agentConfigs = loadAgentConfigs();
            if (!agentConfigs.isEmpty()) {
                agentInfoJson.put("agent_configs", agentConfigs);
            }
            String userInfo = "";
            // A null confirm maps to "", which falls through to the question branch.
            switch (confirm == null ? "" : confirm) {
                case OK: { //确认
                    // The intervention card is updated before the stream starts, and confirmInfo
                    // is saved as an OK message only when present.
                    ChatHistoryWfHelper.updateIndicatorRobotHistory(identifyId, interventionData, runId);
                    //下面这块是意图识别后点确认
                    if (StringUtils.isNotEmpty(confirmInfo)) {//确认信息
                        ChatHistoryWfHelper.saveUserChatHistory(identifyId, confirmInfo, attachmentFiles, MsgTypeEnum.OK.getValue(), runId);
                    }
                    ChatApiClient.execSse(identifyId, question, attachmentFiles, history, interventionData, agentInfoJson);
                }
                break;
                case CANCEL: { //取消
                    ChatHistoryWfHelper.updateIndicatorRobotHistory(identifyId, interventionData, runId);
                    if (StringUtils.isNotEmpty(confirmInfo)) {//确认信息
                        ChatHistoryWfHelper.saveUserChatHistory(identifyId, confirmInfo, attachmentFiles, MsgTypeEnum.CANCEL.getValue(), runId);
                    }
                    // The cancel branch never calls the model; it only ends the current run.
                    if (StringUtils.isNotEmpty(runId)) {
                        SSECache.setSseEnd(runId, 300);
                    }
                }
                break;
                case STOP: { //停止
                    // Stop ends the run last cached for this identifyId, not the run id generated
                    // for this message.
                    String stopRunId = SSECache.getSseCache(identifyId + "_runId");
                    if (StringUtils.isNotEmpty(stopRunId)) {
                        SSECache.setSseEnd(stopRunId, 300);
                    }
                }
                break;
                // The question is saved to history before the stream call, so it is recorded even
                // if streaming fails.
                default: { //问题或者点击推荐问题
                    userInfo = question;
                    String msgType = MsgTypeEnum.QUESTION.getValue();
                    ChatHistoryWfHelper.saveUserChatHistory(identifyId, userInfo, attachmentFiles, msgType, runId);
                    ChatApiClient.execSse(identifyId, question, attachmentFiles, history, interventionData, agentInfoJson);
                }
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON in msg, is logged and pushed to the client on a
            // new run, which ends its stream.
            LOG.error("ChatInteraction execSseWebChat error ", e);
            pushSecurityRejectMessage(identifyId, UUID.randomUUID().toString().replace("-", ""), e.getMessage());
        }

    }

    /**
     * 安全拦截统一出口：
     * 1. 直接通过 SSE 推送拒绝文案，
     * 2. 不调用大模型，
     * 3. 不落历史入库。
     */
    public static void pushSecurityRejectMessage(String identifyId, String runId, String tip) {
        try{
            // The tip is sent as a one-element list holding one markdown message.
            MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
            markdownAgentMsg.setContent(tip);
            String payload = JSON.toJSONString(Collections.singletonList(markdownAgentMsg));
            // Caching the run id under the identifyId lets a later stop find this run.
            SSECache.setSseCache(identifyId + "_runId", runId, 60);
            if (StringUtils.isNotEmpty(runId)) {
                // Data is pushed before the run is ended; the reverse order could close the stream
                // before the tip is sent.
                SSECache.pushSseData(runId, payload);
                SSECache.setSseEnd(runId, 300);
            }
        }catch(Exception ex){
            // Errors here are only logged, so the caller's catch is never re-entered.
            LOG.error("ChatInteraction pushSecurityRejectMessage error ", ex);
        }
    }

    /**
     * If the intervention content carries a runId, use it and cache it for the identifyId.
     */
    private static String cacheRunIdFromIntervention(String runId, String identifyId, Map<String, Object> interventionData) {
        // Example: content {"runId":"r1"} returns "r1" and caches it; a missing, non-map or
        // empty-string content keeps the given run id.
        if (CollectionUtils.isEmpty(interventionData)) {
            return runId;
        }
        Object contentObj = interventionData.get("content");
        if (!(contentObj instanceof Map)) {
            return runId;
        }
        // A null runId becomes "" through Objects.toString, so it counts as absent.
        String runIdStr = Objects.toString(((Map<?, ?>) contentObj).get("runId"), "");
        if (!StringUtils.isEmpty(runIdStr)) {
            runId = runIdStr;
            SSECache.setSseCache(identifyId + "_runId", runId, 600);
        }
        return runId;
    }

    /**
     * 加载各 Agent 的模型配置 JSON
     */
    private static JSONObject loadAgentConfigs() {
        // All three settings are read with id 0L; a null result is skipped.
        JSONObject agentConfigs = new JSONObject();

        JSONObject analysisAgent = ParamSettingServiceHelper.getJSON(0L, EpicParamEnum.ANALYSIS_AGENT.getNumber());
        if (analysisAgent != null) {
            agentConfigs.putAll(analysisAgent);
        }

        JSONObject budgetAgent = ParamSettingServiceHelper.getJSON(0L, EpicParamEnum.BUDGET_AGENT.getNumber());
        if (budgetAgent != null) {
            agentConfigs.putAll(budgetAgent);
        }

        // putAll runs in order, so on a shared key the master controller value overwrites the
        // budget value, which overwrites the analysis value.
        JSONObject masterController = ParamSettingServiceHelper.getJSON(0L, EpicParamEnum.MASTER_CONTROLLER.getNumber());
        if (masterController != null) {
            agentConfigs.putAll(masterController);
        }

        return agentConfigs;
    }

}

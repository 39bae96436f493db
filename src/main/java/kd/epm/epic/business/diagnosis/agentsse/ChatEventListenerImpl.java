/*
 * Relays an agent's events into per-run SSE buffers and saves each finished run as chat history.
 * The node, stream, intervention and error callbacks each turn their payload into a text frame,
 * usually a JSON array followed by a localized end marker, and push it to the buffer keyed by
 * runId. Knowledge-QA reference URLs are made absolute with the tenant domain before being pushed.
 * When the done event arrives, the run is flagged as ended. The run's frame history is then popped
 * and merged: markdown pieces are joined, reasoning chains are grouped and citation labels are
 * tagged, and the result is stored as one answer message.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epic.business.diagnosis.helper.ChatHistoryWfHelper;
import kd.epm.epic.common.diagnosis.cache.SSECache;
import kd.epm.epic.common.diagnosis.enums.MasterNodeType;
import kd.epm.epic.common.diagnosis.enums.MsgTypeEnum;

public class ChatEventListenerImpl implements ChatEventListener {

    private static final Log log = LogFactory.getLog(ChatEventListenerImpl.class);
    /**
     * Evaluated when the listener is created, from the tenant of the request context current at
     * that moment, so each request's links point at its own tenant's domain.
     */
    private final String domain = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());

    /**
     * Key under which a flow-operate node carries its markdown message; MARKDOWN_SIGN_PKID,
     * "MARKDOWN_PKID", carries that message's id, which is used to avoid pushing the same message
     * twice in a row.
     */
    public static final String MARKDOWN_SIGN = "MARKDOWN";
    public static final String MARKDOWN_SIGN_PKID = MARKDOWN_SIGN + "_PKID";

    /**
     * 处理节点事件
     *
     * @param node      节点名称
     * @param nodeInfo  节点信息 (包含 chatSessionId, runId, references 等)
     */
    @Override
    public void onNodeEvent(String node, JSONObject nodeInfo) {
        // Both ids are read up front; runId keys the SSE buffer that every push for this node
        // targets.
        log.info("---exec sse --- ChatEventListenerImpl onNodeEvent node: {}, node nodeInfo {}", node, nodeInfo);
        String chatSessionId = nodeInfo.getString("chatSessionId");
        String runId = nodeInfo.getString("runId");
        // Node names are matched by substring, so one node name can both trigger the runId cache
        // below and select a reference handler.
        if (node.contains(MasterNodeType.WORKFLOW_START.id())) {
            // Caches the runId under "<chatSessionId>_runId" with a 600 lifetime; e.g. session s1
            // and run r9 store "s1_runId" → "r9".
            SSECache.setSseCache(chatSessionId + "_runId", runId, 600);
            log.info("Workflow started, chatSessionId: {}, runId: {}", chatSessionId, runId);
        }
        // At most one reference handler runs per event: knowledge-QA is checked first, and
        // flow-operate only when it does not match.
        if (node.contains(MasterNodeType.KNOWLEDGE_QA_REFERENCES.id())) {
            processKnowledgeQaReferences(nodeInfo, runId);
        } else if (node.contains(MasterNodeType.FLOW_OPERATE_NODE.id())) {
            processFlowOperateReferences(nodeInfo, runId);
        }


    }

    /**
     * 处理流式对话事件
     *
     * @param token 事件数据 (包含 outPutType, runId, chunk, node 等)
     */
    @Override
    public void onStreamEvent(JSONObject token) {
        log.info("---exec sse --- ChatEventListenerImpl onStreamEvent : {}", token);
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";
        // A missing outPutType or any other failure in this block is caught and logged, so the
        // method returns normally.
        try {
            String outPutType = token.getString("outPutType");
            String runId = token.getString("runId");
            String node = token.getString("node");
            String chunk = token.getString("chunk");
            // 这些类型不需要特殊处理，直接放到sse缓存
            if (outPutType.contains("CHAIN_THINKING")
                    || outPutType.contains("GENERATE_CHART") || outPutType.contains("REPORT_STREAMING") || outPutType.contains("ANALYSIS_STREAMING")) {
                // These output types are pushed verbatim with the end marker appended; any
                // outPutType that matches neither this check nor GRAPH_NODE_STREAMING is dropped.
                SSECache.pushSseData(runId, chunk + FINISH_KEY);
            } else if ("GRAPH_NODE_STREAMING".equals(outPutType)) {
                // 对于GRAPH_NODE_STREAMING，还原结束标识后放入缓存
                String restored = chunk.replace(FINISH_KEY, "\n");
                // Markers inside a graph chunk are turned back into newlines first, so a chunk
                // that was only a marker becomes "\n", which is not empty and still gets wrapped.
                if (!restored.isEmpty()) {
                    String probe = restored.trim();
                    // 判断AI输出格式是否为数组结构的JSON字符串(前端匹配对应渲染)
                    JSONArray structured = null;
                    // Only text whose trimmed form begins with "[" is tried as a JSON array; a
                    // parse failure leaves structured null and falls through to the markdown wrap.
                    if (probe.startsWith("[")) {
                        try {
                            structured = JSONArray.parseArray(probe);
                        } catch (Exception ignore) {
                            // 非法JSON，structured 保持为 null
                        }
                    }
                    // A non-empty array is pushed as the trimmed text; an empty one such as "[]"
                    // is wrapped as markdown instead.
                    if (structured != null && !structured.isEmpty()) {
                        SSECache.pushSseData(runId, probe + FINISH_KEY);
                        return;
                    }
                    // 普通markdown内容，包一层统一数组结构
                    JSONObject wrapper = new JSONObject();
                    // Plain text keeps its untrimmed form and is wrapped in the same frame shape
                    // that mergeMessages later recognises; e.g. "Hi" becomes
                    // [{"type":"markdown","content":"Hi"}] plus the marker.
                    wrapper.put("type", "markdown");
                    wrapper.put("content", restored);
                    JSONArray wrapperArr = new JSONArray();
                    wrapperArr.add(wrapper);
                    String sendChunk = wrapperArr.toJSONString() + FINISH_KEY;
                    SSECache.pushSseData(runId, sendChunk);
                }
            }
        } catch (Exception e) {
            log.error("Error processing stream event", e);
        }
    }

    /**
     * 处理错误事件
     *
     * @param e      异常对象
     * @param runId  运行ID
     * @param sessionId 会话ID
     */
    @Override
    public void onError(Exception e, String runId, String sessionId) {
        // The exception message becomes the text of the rejection pushed for this session and run;
        // the exception itself is only logged.
        log.error("---exec sse --- ChatEventListenerImpl onError", e);
        // 推送安全拒绝消息
        ChatInteraction.pushSecurityRejectMessage(sessionId, runId, e.getMessage());
    }

    /**
     * 处理 ECharts 图表事件
     *
     * @param echartsJson 图表内容 (JSON 字符串)
     */
    @Override
    public void onEchartsEvent(String echartsJson) {
        // Only logs the payload; nothing is pushed to the SSE buffer here.
        log.info("---exec sse --- ChatEventListenerImpl onEchartsEvent : {}", echartsJson);
    }


    /**
     * 处理干预请求事件（候选指标、候选维度等）
     *
     * @param intervention    干预请求数据
     */
    @Override
    public void onInterventionRequest(JSONObject intervention) {
        log.info("---exec sse --- ChatEventListenerImpl onInterventionRequest : {}", intervention.toJSONString());
        JSONArray interventionData = intervention.getJSONArray("interventionData");
        // Without interventionData nothing is pushed for this request.
        if (interventionData == null) {
            return;
        }
        log.info("intervention:" + interventionData);
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";
        final String node = intervention.getString("node");
        if (node.contains("search_metrics_vector") || node.contains("validate_dimensions")) {

            // A node name matching both checks gets both enhancements, metrics first.
            if (node.contains("search_metrics_vector")) {
                InterventionEnhancer.enhanceMetricsIntervention(interventionData);
            }
            if (node.contains("validate_dimensions")) {
                InterventionEnhancer.enhanceDimensionIntervention(interventionData);
            }
        }
        String runId = intervention.getString("runId");
        // The same array is serialized after enhancement, so any in-place changes the enhancers
        // make are what the buffer receives.
        SSECache.pushSseData(runId, interventionData.toJSONString() + FINISH_KEY);
    }

    @Override
    public void onDoneEvent(JSONObject data) {
        // 标记本轮事件流结束
        String runId = data.getString("runId");
        String chatSessionId = data.getString("chatSessionId");
        // The end flag, with a 300 lifetime, is set before history is saved, and
        // saveCollectedMessages catches its own exceptions, so the run is flagged as ended even if
        // saving fails.
        SSECache.setSseEnd(runId, 300);

        // 保存历史记录
        saveCollectedMessages(chatSessionId, runId);
    }


    /**
     * 处理错误事件
     *
     * @param code    错误码
     * @param message 错误消息
     * @param runId   运行ID
     */
    @Override
    public void onErrorEvent(String code, String message, String runId) {
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";
        // The frame holds only the message text and the end marker; the code argument is not part
        // of it.
        SSECache.pushSseData(runId, message + FINISH_KEY);
    }

    // 流程操作节点
    private void processFlowOperateReferences(JSONObject nodeInfo, String runId) {
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";
        try {
            String message = nodeInfo.getString(MARKDOWN_SIGN);
            String messagePkId = nodeInfo.getString(MARKDOWN_SIGN_PKID);
            // An empty message pushes an empty string with no end marker and leaves the cached id
            // untouched.
            if (StringUtils.isNotEmpty(message)) {
                // 同一条消息只推送一次
                String msgPkIdKey = "FLow_MessagePkId" + runId;
                // Only the last pushed id per run is kept, under "FLow_MessagePkId<runId>", for
                // 600. Ids A, A, B push A then B, while A, B, A pushes all three.
                String oldMsgPkId = SSECache.getSseCache(msgPkIdKey);
                if (!Objects.equals(oldMsgPkId, messagePkId)) {
                    SSECache.pushSseData(runId, message + FINISH_KEY);
                    SSECache.setSseCache(msgPkIdKey, messagePkId, 600);
                }
            } else {
                // 没有消息时推送空数据
                SSECache.pushSseData(runId, "");
            }
        } catch (Exception e) {
            log.error("---exec sse --- Error processing knowledge QA references, runId: {}", runId, e);
        }
    }

    /**
     * 处理知识问答引用信息（KNOWLEDGE_QA_REFERENCES 节点）
     * <p>
     * 负责解析节点中的引用数据并推送到SSE缓存，包括：
     * 1. chunkInfo - 知识库引用数据
     * 2. imageInfo - 图片信息
     * 3. referencesInfo - 内部参考
     * </p>
     *
     * @param nodeInfo 节点信息JSON对象，包含references字段
     * @param runId    本轮唯一ID
     */
    private void processKnowledgeQaReferences(JSONObject nodeInfo, String runId) {

        try {
            // 获取references字段（如果不存在则返回null）
            String refsStr = nodeInfo.getString("references");
            log.info("---exec sse --- ChatEventListenerImpl refsStr: {}", refsStr);
            // A missing or empty references string ends processing with a warning, and nothing is
            // pushed.
            if (StringUtils.isEmpty(refsStr)) {
                log.warn("---exec sse --- references is empty, skip processing. runId: {}", runId);
                return;
            }
            // Relative URLs are made absolute with this base; e.g. "/f/1.pdf" becomes
            // "<domain>/kapi/v3/epic/f/1.pdf".
            String baseUrl = domain + "/kapi/v3/epic";
            // The sections are pushed in a fixed order: chunk info, then images, then internal
            // references. A parse error or a bad item aborts whatever has not yet been pushed and
            // is logged by the catch below.
            JSONObject refs = JSONObject.parseObject(refsStr);
            log.info("---exec sse --- parsed refs keys: {}, runId: {}", refs.keySet(), runId);
            // 处理chunkInfo（知识库引用）
            processChunkInfo(refs.getJSONArray("chunkInfo"), baseUrl, runId);
            // 处理imageInfo（图片信息）
            processImageInfo(refs.getJSONArray("imageInfo"), baseUrl, runId);
            // 处理referencesInfo（内部参考）
            processReferencesInfo(refs.getJSONArray("referencesInfo"), baseUrl, runId);

        } catch (Exception e) {
            log.error("---exec sse --- Error processing knowledge QA references, runId: {}", runId, e);
        }
    }

    /**
     * 合并本轮已收集的消息并保存为机器人历史记录
     *
     * @param identifyId 会话标识
     * @param runId         id
     */
    private void saveCollectedMessages(String identifyId, String runId) {

        try {
            // The size is read first so that the pop takes exactly that many entries from the
            // run's history.
            int historySize = SSECache.getSseDataSizeHistory(runId);
            if (historySize <= 0) {
                log.info("saveCollectedMessages historySize is 0");
                return;
            }
            String[] history = SSECache.popSseMoreDataHistory(runId, historySize);
            // mergeMessages never returns null, so an empty merge gets a single {"type":"end"}
            // entry and the saved answer is never an empty array.
            JSONArray result = mergeMessages(history);
            if (CollectionUtils.isEmpty(result)) {
                result.add(new JSONObject().fluentPut("type","end"));
            }
            log.info("对话历史收集完成 identifyId={}, 消息内容={}", identifyId, result.toJSONString());
            // Stored as an answer-type message for the session, tagged with runId.
            ChatHistoryWfHelper.saveRobotHistory(identifyId, result.toJSONString(), MsgTypeEnum.ANSWER.getValue(), runId);
        } catch (Exception e) {
            log.error("Failed to log collected messages for identifyId={}", identifyId, e);
        } finally {
            // The run's history key is removed whether or not saving succeeded.
            String historyKey = "history_" + SSECache.getSseDataKey(runId);
            if (StringUtils.isNotEmpty(historyKey)) {
                SSECache.remove(historyKey);
            }
        }
    }


    /**
     * 合并消息
     * <p>
     * 将同一thinkingId（或无thinkingId时按category）的chain-thinking消息合并，
     * 连续的markdown片段合并为一条，保证推理链顺序，避免重复消息进入历史
     * </p>
     *
     * @param history 历史消息数组
     * @return 合并后的消息
     */
    private JSONArray mergeMessages(String[] history) {
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";
        log.info("mergeMessages info {}", history == null ? "null" : String.join(", ", history));
        // Never returns null; a null or empty history yields an empty array.
        JSONArray result = new JSONArray();
        if (null != history && history.length > 0) {
            try {

                // Per thinkingId holds [chains keyed by their index, appended thinking text];
                // entries keep the order in which ids first appeared.
                LinkedHashMap<String, Object[]> chainThinkingMap = new LinkedHashMap<>(); // thinkingId:[accChainsMap,accContent]
                // Chains from id-less chain-thinking frames, keyed by category; a later chain with
                // the same category replaces the earlier one but keeps its first position.
                LinkedHashMap<Integer, JSONObject> chainItemMap = new LinkedHashMap<>();
                // Maps citation label to chunk id from chunk-info frames; a repeated label keeps
                // the last id.
                Map<String, String> chunkLabelToId = new LinkedHashMap<>(); // label -> id
                // Holds the des of the last id-less chain-thinking frame that carried one.
                String lastDes = "";
                String CHAIN_THINKING_PLACEHOLDER = "__CHAIN_THINKING__";
                // Records output order. Markdown runs are StringBuilders, chain-thinking groups
                // are placeholder strings, and other frames are JSONObjects; the second pass turns
                // each into result entries.
                List<Object> orderedItems = new ArrayList<>(); // 支持StringBuilder、其它类型、chain-thinking占位符
                StringBuilder currentMarkdown = null; // 用于连续markdown的聚合

                for (String raw : history) {
                    if (StringUtils.isBlank(raw)) {
                        continue;
                    }

                    // Markers become newlines and the text is trimmed; only frames that then start
                    // with "[{" are parsed, so bare text pieces are not saved.
                    String cleaned = raw.replace(FINISH_KEY, "\n").trim();
                    if (cleaned.isEmpty()) {
                        continue;
                    }

                    if (!cleaned.startsWith("[{")) {
                        continue;
                    }
                    JSONObject first = null;
                    //---------------------安全解析JSON ---------------------
                    try {
                        JSONArray arr = JSONArray.parseArray(cleaned);
                        if (arr != null && !arr.isEmpty()) {
                            // Only the first element of each frame is used; e.g.
                            // [{"type":"a"},{"type":"b"}] contributes just the "a" object.
                            first = arr.getJSONObject(0);
                        }
                    } catch (Exception e) {
                        log.warn("parse chunk fail: {}", cleaned, e);
                    }

                    if (first == null || !first.containsKey("type")) {
                        continue;
                    }
                    String type = first.getString("type");

                    //---------------------过滤 start / end---------------------
                    if ("start".equals(type) || "end".equals(type)) {
                        // Start and end frames are skipped without breaking a markdown run.
                        continue;
                    }

                    //---------------------合并连续的 markdown ---------------------
                    if ("markdown".equals(type)) {


                        // Consecutive markdown frames append to one builder, after stray markers
                        // are removed; e.g. "Hel" then "lo" give one "Hello" entry, while any
                        // other frame in between starts a new builder.
                        String content = first.getString("content");
                        if (content == null) content = "";

                        // 去除残留的结束标识
                        content = content.replace(FINISH_KEY, "\n")
                                .replace(ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business"), "");

                        if (currentMarkdown == null) {
                            currentMarkdown = new StringBuilder();
                            orderedItems.add(currentMarkdown);
                        }
                        currentMarkdown.append(content);
                        continue;
                    }

                    //---------------------markdown 被其他类型打断 ---------------------
                    currentMarkdown = null;


                    //---------------------推理步骤合并---------------------
                    // 有thinkingId时按thinkingId聚合chains和content，否则按category聚合chains
                    String thinkingId = null;
                    String thinkingContent = null;
                    if ("chain-thinking".equals(type)) {
                        JSONObject content = first.getJSONObject("content");
                        if (content != null) {
                            thinkingId = content.getString("thinkingId");

                            if (thinkingId != null) {
                                // 首次出现的thinkingId记录占位符以保持顺序
                                chainThinkingMap.computeIfAbsent(thinkingId, k -> {
                                    orderedItems.add(CHAIN_THINKING_PLACEHOLDER + k);
                                    return new Object[]{new LinkedHashMap<String, JSONObject>(), new StringBuilder()};
                                });
                                Object[] accumulated = chainThinkingMap.get(thinkingId);
                                LinkedHashMap<String, JSONObject> accChainsMap = (LinkedHashMap<String, JSONObject>) accumulated[0];
                                StringBuilder accContent = (StringBuilder) accumulated[1];
                                JSONArray chains = content.getJSONArray("chains");

                                if (chains != null) {
                                    for (int i = 0; i < chains.size(); i++) {
                                        JSONObject chainItem = chains.getJSONObject(i);
                                        if (chainItem != null) {
                                            // Each saved chain is marked not loading.
                                            chainItem.put("loading", false);
                                            String idx = chainItem.getString("index");
                                            if (idx != null) {
                                                // A chain with an index overwrites an earlier one
                                                // with the same index in place; one without gets a
                                                // key from the map size, e.g. "__noidx__2" when two
                                                // entries exist.
                                                accChainsMap.put(idx, chainItem);
                                            } else {
                                                accChainsMap.put("__noidx__" + accChainsMap.size(), chainItem);
                                            }
                                        }
                                    }
                                }
                                // Thinking text is concatenated in arrival order across frames
                                // with the same id.
                                thinkingContent = content.getString("content");
                                if (thinkingContent != null && !thinkingContent.isEmpty()) {
                                    accContent.append(thinkingContent);
                                }
                            } else {
                                // 无thinkingId的推理链只放一个占位符，合并结果统一显示在该位置
                                if (orderedItems.stream().noneMatch(o -> CHAIN_THINKING_PLACEHOLDER.equals(o))) {
                                    orderedItems.add(CHAIN_THINKING_PLACEHOLDER);
                                }
                                if (content.containsKey("des")) {
                                    lastDes = content.getString("des");
                                }
                                JSONArray chains = content.getJSONArray("chains");

                                if (chains != null) {
                                    for (int i = 0; i < chains.size(); i++) {
                                        JSONObject chainItem = chains.getJSONObject(i);
                                        Integer category = chainItem.getInteger("category");
                                        // Chains without a category are not kept.
                                        if (category != null) {
                                            chainItem.put("loading", false);
                                            chainItemMap.put(category, chainItem);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // 不属于chain-thinking的其它type补入
                        if ("chunk-info".equals(type)) {
                            // A chunk-info frame both records its label-to-id pair, when both are
                            // present, and stays in the output below.
                            JSONObject cContent = first.getJSONObject("content");
                            if (cContent != null) {
                                String label = cContent.getString("label");
                                String cId = cContent.getString("id");
                                if (label != null && cId != null) {
                                    chunkLabelToId.put(label, cId);
                                }
                            }
                        }

                        // Every frame that is neither markdown nor chain-thinking is kept
                        // unchanged, in arrival order.
                        orderedItems.add(first);
                    }
                }

                // ---------------------按顺序组装 markdown、chain-thinking 和其它消息---------------------
                for (Object item : orderedItems) {
                    // chain-thinking占位符
                    if (item instanceof String && ((String) item).startsWith(CHAIN_THINKING_PLACEHOLDER)) {
                        String placeholder = (String) item;
                        // The id-less group is emitted only if it has categorised chains, using
                        // the last des and marked folded and finished.
                        if (CHAIN_THINKING_PLACEHOLDER.equals(placeholder)) {
                            // -------没有thinkingId, 按category合并的结果-------
                            if (!chainItemMap.isEmpty()) {
                                JSONArray mergedChains = new JSONArray();
                                mergedChains.addAll(chainItemMap.values());
                                JSONObject mergedContent = new JSONObject();
                                mergedContent.put("des", lastDes);
                                mergedContent.put("chains", mergedChains);
                                mergedContent.put("isFold", true);
                                mergedContent.put("finished", true);
                                JSONObject mergedChainThinking = new JSONObject();
                                mergedChainThinking.put("content", mergedContent);
                                mergedChainThinking.put("type", "chain-thinking");
                                result.add(mergedChainThinking);
                            }
                            continue;
                        }

                        // 有thinkingId的推理链
                        String thinkingId = placeholder.substring(CHAIN_THINKING_PLACEHOLDER.length());
                        // Builds one entry per id: chains in first-index order, loading false, and
                        // all thinking text joined.
                        Object[] accumulated = chainThinkingMap.get(thinkingId);
                        if (accumulated == null) {
                            continue;
                        }
                        LinkedHashMap<String, JSONObject> accChainsMap = (LinkedHashMap<String, JSONObject>) accumulated[0];
                        StringBuilder accContent = (StringBuilder) accumulated[1];
                        JSONArray accChains = new JSONArray();
                        accChains.addAll(accChainsMap.values());
                        JSONObject mergedContent = new JSONObject();
                        mergedContent.put("thinkingId", thinkingId);
                        mergedContent.put("chains", accChains);
                        mergedContent.put("loading", false);
                        mergedContent.put("content", accContent.toString());

                        JSONObject mergedChainThinking = new JSONObject();
                        mergedChainThinking.put("type", "chain-thinking");
                        mergedChainThinking.put("content", mergedContent);
                        result.add(mergedChainThinking);
                        continue;
                    }
                    if (item instanceof StringBuilder) {
                        String mdText = item.toString();
                        // Citation tagging runs only when chunk-info frames were seen and the text
                        // is non-empty. Any chunk-info tags already in the text are stripped
                        // first, then labels are wrapped in ones built from the collected ids.
                        if (!chunkLabelToId.isEmpty() && !StringUtils.isEmpty(mdText)) {
                            // 1.先剔除AI自带的 chunk-info 标签
                            mdText = mdText.replaceAll("<chunk-info[^>]*>", "")
                                    .replace("</chunk-info>", "");
                            // 2.按label长度降序，用 chunk-info 标签包裹引用标记
                            List<Map.Entry<String, String>> sortedEntries = chunkLabelToId.entrySet().stream()
                                    .sorted((e1, e2) -> Integer.compare(e2.getKey().length(), e1.getKey().length()))
                                    .collect(Collectors.toList());
                            // Labels are processed longest first.
                            for (Map.Entry<String, String> entry : sortedEntries) {
                                String label = entry.getKey();
                                String id = entry.getValue();

                                // A. 给正则特殊字符加转义
                                String escapedLabel = label.replace("[", "\\[").replace("]", "\\]");

                                // B. 替换
                                String replacement = "<chunk-info id=\"" + id + "\">" + label + "</chunk-info>";
                                // Square brackets are escaped before the label is used as a regex,
                                // so "[1]" with id c1 turns the literal text "[1]" into
                                // <chunk-info id="c1">[1]</chunk-info>.
                                mdText = mdText.replaceAll(escapedLabel, replacement);
                            }
                        }

                        // Markdown whose text ended up empty is dropped.
                        if (!StringUtils.isEmpty(mdText)) {
                            JSONObject markdownMsg = new JSONObject();
                            markdownMsg.put("type", "markdown");
                            markdownMsg.put("content", mdText);
                            result.add(markdownMsg);
                        }
                    } else {
                        result.add(item);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and the partly built result is returned; entries are
                // only added in the second pass, so a failure in the first pass returns an empty
                // array.
                log.error("mergeMessages error", e);
            }
            return result;
        }
        return result;
    }


    // 处理chunkInfo（知识库引用信息）
    private void processChunkInfo(JSONArray chunkInfo, String baseUrl, String runId) {
        if (chunkInfo == null || chunkInfo.isEmpty()) {
            return;
        }
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";

        // Each chunk item is pushed as its own one-element array frame, whereas images and
        // references go out as one frame for the whole section.
        for (Object item : chunkInfo) {
            JSONArray info = new JSONArray();
            // A non-object element throws here, and the exception is caught in
            // processKnowledgeQaReferences, which skips the remaining sections.
            JSONObject infoJson = (JSONObject) item;
            JSONObject content = infoJson.getJSONObject("content");
            if (content != null) {
                // Both attachment and preview image URLs get the base prefix.
                prependBaseUrl(content, "attachmentUrl", baseUrl);
                prependBaseUrl(content, "previewImageUrl", baseUrl);
            }
            info.add(infoJson);
            SSECache.pushSseData(runId, info.toJSONString() + FINISH_KEY);
        }
    }

    // 处理imageInfo（图片信息）
    private void processImageInfo(JSONArray imageInfo, String baseUrl, String runId) {
        if (imageInfo == null || imageInfo.isEmpty()) {
            return;
        }
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";

        for (Object item : imageInfo) {
            JSONObject infoJson = (JSONObject) item;
            JSONObject content = infoJson.getJSONObject("content");
            // Items without content are skipped here but still included, unchanged, in the pushed
            // array.
            if (content == null) {
                continue;
            }
            JSONArray images = content.getJSONArray("images");
            if (images != null && !images.isEmpty()) {
                for (Object img : images) {
                    prependBaseUrl((JSONObject) img, "url", baseUrl);
                }
            }
        }
        // Pushes the whole section with its URLs already prefixed, as one frame.
        SSECache.pushSseData(runId, imageInfo.toJSONString()+ FINISH_KEY);
    }

    // 处理referencesInfo（内部参考信息）
    private void processReferencesInfo(JSONArray referencesInfo, String baseUrl, String runId) {
        if (referencesInfo == null || referencesInfo.isEmpty()) {
            return;
        }

        for (Object item : referencesInfo) {
            JSONObject infoJson = (JSONObject) item;
            JSONObject content = infoJson.getJSONObject("content");
            if (content == null) {
                continue;
            }
            // Each entry in an item's references list gets its url prefixed.
            JSONArray references = content.getJSONArray("references");
            if (references != null && !references.isEmpty()) {
                for (Object ref : references) {
                    prependBaseUrl((JSONObject) ref, "url", baseUrl);
                }
            }
        }
        /**
         * 每片返回完毕的标识，不显示
         */
        String FINISH_KEY = ResManager.loadKDString("丨$丨", "ChatEventListenerImpl_1", "epm-epic-business") + "\n";

        // Pushes the whole reference section as one frame.
        SSECache.pushSseData(runId,referencesInfo.toJSONString()+ FINISH_KEY);
    }


    // 工具方法：将字段值前面拼接baseUrl
    private void prependBaseUrl(JSONObject obj, String field, String baseUrl) {
        // Null or empty values are left as they are; e.g. "/img/a.png" becomes baseUrl +
        // "/img/a.png".
        String value = obj.getString(field);
        if (StringUtils.isNotEmpty(value)) {
            obj.put(field, baseUrl + value);
        }
    }
}

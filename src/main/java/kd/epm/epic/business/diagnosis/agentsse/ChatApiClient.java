/*
 * Sends a chat request to an agent backend over HTTP POST and reads the reply as a Server-Sent
 * Events stream, turning each event's JSON into calls on a ChatEventListener. execSse builds a
 * client and a request and hands them to sendChatRequestAsync, which runs sendChatRequestSync on a
 * shared pool and closes the client afterwards. sendChatRequestSync adds user, tenant and token
 * headers taken from the request context and SSECache, requires status 200, and passes the body to
 * processSseResponse. processSseResponse groups lines into events, and processSseEventInfo
 * dispatches each event by its "type" field. Each client owns one HTTP client and serves one async
 * request, because it is closed when that request ends.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epic.common.diagnosis.cache.SSECache;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Chat System API Client
 * 与聊天系统后端交互的客户端
 */
public class ChatApiClient {
    private static final Log log = LogFactory.getLog(ChatApiClient.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Static, so every client instance queues its streaming work on the same cached pool.
     */
    private static final ThreadPool SSE_THREAD_POOL = ThreadPools.newCachedThreadPool("epicSsePool");
    private final CloseableHttpClient httpClient;
    private final String baseUrl;
    /**
     * Guards close so the HTTP client is closed at most once, even when close is called more than
     * once.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * 构造函数，从参数配置中读取基础URL
     */
    public ChatApiClient() {
        // The base URL is read once per client, so a settings change only affects clients built
        // after it.
        this.baseUrl = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
        this.httpClient = HttpClients.createDefault();
    }

    /**
     * 关闭客户端
     */
    public void close() {
        // Only the first caller flips false to true and closes the client; later calls do nothing.
        // An IOException is printed, not rethrown.
        if (isClosed.compareAndSet(false, true)) {
            try {
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 异步发送聊天请求
     * @param request 聊天请求
     * @param listener 事件监听器
     */
    public void sendChatRequestAsync(ChatRequest request, ChatEventListener listener) {
        // The trace id is read on the calling thread before the task is queued, then passed in and
        // sent as X-Trace-Id.
        String traceId = RequestContext.get().getTraceId();
        SSE_THREAD_POOL.execute(() -> {
            try {
                // Failures that happen before the HTTP call reach this catch, such as a
                // serialization error or the missing-user exception. HTTP and stream errors are
                // handled inside sendChatRequestSync.
                sendChatRequestSync(request, listener, traceId);
            } catch (Exception e) {
                log.error("---exec sse ---sendChatRequestAsync error ",e);
                listener.onError(e, request.getParams().getString("runId"), request.getChatSessionId());
            } finally {
                // Closing here ends this client's life, so it cannot send another request
                // afterwards.
                close();
            }
        });
    }

    /**
     * 同步发送聊天请求
     * @param request 聊天请求
     * @param listener 事件监听器
     * @param traceId 跟踪ID
     * @throws Exception 序列化或上下文异常
     */
    public void sendChatRequestSync(ChatRequest request, ChatEventListener listener, String traceId) throws Exception {
        // 序列化请求对象
        String requestBody = OBJECT_MAPPER.writeValueAsString(request);
        log.info("---exec sse --- Sending chat requestBody {}", requestBody);
        // 构建 HTTP POST 请求
        HttpPost httpPost = new HttpPost(baseUrl + "/api/chat1");
        httpPost.setHeader("Content-Type", "application/json");
        // Asks the server to answer with an event stream rather than a single body.
        httpPost.setHeader("Accept", "text/event-stream");
        RequestContext rc = RequestContext.get();

        long currUserId = rc.getCurrUserId();
        // A user id of zero or less counts as not logged in. The exception is thrown before any
        // network call.
        if (currUserId <= 0) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "当前用户未登录或上下文丢失，无法发起 SSE 请求",
                            "ChatApiClient_1",
                            "epm-epic-business"));
        }
        String userId = String.valueOf(currUserId);
        // 手机号
            SSECache.getSseCache("user_phone_key_" + userId);
            // May be null when no token is cached for this user id.
            String accessToken = SSECache.getSseCache("user_TOKEN_key_" + userId);
            httpPost.setHeader("X-User-Id", userId);
            // The user name is Base64 encoded from its UTF-8 bytes so that non-ASCII names fit in
            // a header. For example, "Ann" becomes "QW5u".
            String userName = Base64.getEncoder()
                    .encodeToString(rc.getUserName().getBytes(StandardCharsets.UTF_8));
            httpPost.setHeader("X-User-Name", userName);
            httpPost.setHeader("X-Tenant-Id", rc.getTenantId());
            httpPost.setHeader("X-Tenant-Code", rc.getTenantCode());
            httpPost.setHeader("X-Trace-Id", traceId);
            httpPost.setHeader("X-Lang", rc.getLang().getLangTag());
            httpPost.setHeader("X-Account-Id", rc.getAccountId());
            httpPost.setHeader("X-Base-Url", UrlService.getDomainContextUrlByTenantCode(rc.getTenantCode()));

             // A missing token is sent as an empty header value.
             httpPost.setHeader("X-Access-Token", accessToken==null?"":accessToken);
            // This header takes the trace id of the current context, which is separate from the
            // traceId parameter used above.
            httpPost.setHeader("X-Request-Id",  rc.getTraceId());
        httpPost.setEntity(new StringEntity(requestBody, StandardCharsets.UTF_8));

        // 发送请求并处理响应
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            log.info("---exec sse --- Sending chat response {}", JSONObject.toJSONString(response));
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted, so even 204 fails. The IOException is caught below
            // rather than propagated.
            if (statusCode != 200) {
                throw new IOException("---exec sse ---HTTP request failed with status: " + statusCode);
            }

            // 处理 SSE 响应流
            try (InputStream inputStream = response.getEntity().getContent()) {
                processSseResponse(inputStream, listener);
            }
        }catch (Exception e){
            // Non-200 statuses and stream errors rethrown by processSseResponse end here. They are
            // reported to the listener with the runId from params and are not rethrown, so the
            // async catch does not fire for them.
            listener.onError(e, request.getParams().getString("runId"), request.getChatSessionId());
            log.error("---exec sse ---HTTP request failed with status: ",e);
        }
    }

    /**
     * 处理 SSE 响应流
     * @param inputStream 输入流
     * @param listener 事件监听器
     * @throws IOException IO异常
     */
    private void processSseResponse(InputStream inputStream, ChatEventListener listener) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            // Holds the text of the event currently being read, across several lines.
            StringBuilder eventBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                try {
                    log.info("---exec sse -- lineinfo --- " + line);
                    // 空行表示事件结束
                    if (line.isEmpty()) {
                        String event = eventBuilder.toString();
                        // A blank line ends an event. The event is dispatched only if its text
                        // contains "type" anywhere.
                        if(!event.isEmpty() && event.contains("type")){
                            processSseEventInfo(event, listener);
                        }

                        // Reset so the next event starts empty.
                        eventBuilder.setLength(0);
                    }
                    else if(line.contains("keepalive-sit")) {
                        // Keepalive lines are dropped entirely and never become part of an event.
                        continue;
                    } else{
                        if (line.startsWith("data:")) {
                            // Strips the five-character "data:" prefix but keeps any space after
                            // it. Lines are joined with no separator, so "data:{\"data\":{"
                            // followed by "data:\"type\":\"done\"}}" forms one JSON text.
                            line = line.substring(5);
                        }
                        eventBuilder.append(line);
                    }
                } catch (Exception e) {
                    // A failure on one line is logged, and reading continues with the next line.
                    log.error("---exec sse -- Error processing SSE event: {}", e.getMessage());
                }
            }

            // Flushes a final event when the stream ends without a trailing blank line.
            if(eventBuilder.length() > 0){
                String event = eventBuilder.toString();
                if(event.contains("type")){
                    processSseEventInfo(event, listener);
                }
            }
        } catch (Exception e) {
            log.error("---exec sse -- Error processing SSE response: {}", e.getMessage());
            // Rethrown so that sendChatRequestSync reports the failure to the listener.
            throw e;
        }
    }

    /**
     * 处理 SSE 事件
     * @param chunk 事件数据
     * @param listener 事件监听器
     */
    private void processSseEventInfo(String chunk, ChatEventListener listener) {
        // Declared outside the try so the catch can still read runId and chatSessionId.
        JSONObject dataNode = null;
        try {
            log.info("---exec sse -- processSseEventInfo chunk --- " + chunk);
              dataNode = JSONObject.parseObject(chunk);
            if(dataNode.isEmpty()){
                return;
            }
            // The payload must have the shape {"data":{"type":...}}. Without "data", the next line
            // throws, and the catch then skips the listener because data is null.
            JSONObject data = dataNode.getJSONObject("data");
            String eventType = data.getString("type");

            // 根据事件类型分发到不同的处理方法
            if ("node".equals(eventType)) {
                String token = data.getString("token");
                listener.onNodeEvent(token, data.getJSONObject("nodeInfo"));
            } else if ("stream".equals(eventType)) { // 正在流返回
                 // Unlike node events, a stream event's token is a JSON object, not a string.
                 JSONObject token = data.getJSONObject("token");
                listener.onStreamEvent(token);
            } else if ("echarts".equals(eventType)) {
                // 获取 ECharts JSON 数据
                String echartsJson = data.getString("echarts_json");
                listener.onEchartsEvent(echartsJson);
            } else if ("intervention_request".equals(eventType)) {
                JSONObject interventionNode = data.getJSONObject("intervention");
                listener.onInterventionRequest(interventionNode);
            } else if ("done".equals(eventType)) {
                // The whole data object is passed on, not a single field.
                listener.onDoneEvent(data);
            } else if ("error".equals(eventType)) {
                // 获取错误信息
                String code = data.getString("code");
                String message = data.getString("message");
                String runId = data.getString("runId");
                listener.onErrorEvent(code, message, runId);
            }

        } catch (Exception e) {
            log.error("---exec sse --- error - {} ", e.getMessage());
            // The listener is told about the failure only when the event held a data object. The
            // ids come from that object.
            if(dataNode != null && dataNode.getJSONObject("data") != null){
                listener.onError(e, dataNode.getJSONObject("data").getString("runId"), dataNode.getJSONObject("data").getString("chatSessionId"));
            }
        }
    }

    /**
     * 执行 SSE 请求的静态方法
     *
     * 该方法用于发送聊天请求并处理响应流，通过 SSE (Server-Sent Events) 技术实现异步通信
     *
     * @param chatSessionId 会话唯一标识符，用于维持对话上下文
     * @param query 用户输入的查询内容
     * @param attachments 附件文件列表，可为空。用于向对话中添加文件
     * @param history 聊天历史记录，包含历史对话消息
     * @param interventionData 干预数据
     * @param agentInfoJson 代理信息JSON对象，包含代理配置和参数
     */
    public static void execSse(
            String chatSessionId,
            String query,
            List<AttachmentFile> attachments,
            Map<String, Object> history,
            Map<String, Object> interventionData,
            JSONObject agentInfoJson
    ) {
        // Any failure while building the client or the request is only logged, and the caller gets
        // no signal.
        try {
            // Each call builds its own client and HTTP client, closed when its request ends.
            ChatApiClient client = new ChatApiClient();

            // 创建聊天请求对象，通过建造者模式构建
            ChatRequest request = ChatRequest.builder()
                    .chatSessionId(chatSessionId)          // 设置会话ID
                    .userQuestion(query)                   // 设置用户问题
                    .attachments(attachments)              // 设置附件列表（可能为空）
                    .history(history)           // 设置聊天历史记录
                    .interventionData(interventionData)
                    .params(agentInfoJson)       // 设置代理配置信息
                    .build();
            log.info("---exec sse --- Sending chat request info : {}",JSONObject.toJSONString(request));
            // 异步发送聊天请求，并设置事件监听器处理响应
            client.sendChatRequestAsync(request, new ChatEventListenerImpl());
        }catch (Exception e){
            log.error("---exec sse --- error ",e);
        }
    }
}

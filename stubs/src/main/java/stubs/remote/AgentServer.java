// Stand-in for the agent server (chat as server-sent events, knowledge documents and images) and the host web's
// token API (getAppToken.do, login.do): an HTTP server on the loopback address and a free port; start() points the settings
// agent_url and epic.host.url at it.
package stubs.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AgentServer {

    /** A question containing this asks the agent to let the user pick the metrics. */
    public static final String PICK_METRICS = "选择指标";

    private static AgentServer running;

    private final HttpServer http;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> chats = new CopyOnWriteArrayList<>();

    private AgentServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agent-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/api/chat1", ex -> handle(ex, () -> chat(ex)));
        http.createContext("/api/downloaddoc/", ex -> handle(ex, () -> file(ex, "doc")));
        http.createContext("/api/downloadimg/", ex -> handle(ex, () -> file(ex, "img")));
        http.createContext("/api/getAppToken.do", ex -> handle(ex, () -> appToken(ex)));
        http.createContext("/api/login.do", ex -> handle(ex, () -> login(ex)));
        http.start();
    }

    /** The one server of this JVM, started on first call; sets the system properties agent_url and epic.host.url to it. */
    public static synchronized AgentServer start() {
        if (running == null) {
            try {
                running = new AgentServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("agent_url", running.url());
        System.setProperty("epic.host.url", running.url());
        return running;
    }

    /** Stops the server of this JVM; the next start() runs a new one. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void putDocument(String dataSetId, String documentId, byte[] data) {
        files.put("doc/" + dataSetId + "/" + documentId, data);
    }

    public void putImage(String imageId, byte[] data) {
        files.put("img/" + imageId, data);
    }

    /** Registers a third-party app of the host web. */
    public void addApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    /** The user an access token was issued to, or null. */
    public String userOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    /** The bodies of the chat requests received so far. */
    public List<JSONObject> chats() {
        return chats;
    }

    /** Events: workflow start, the answer in chunks, an intervention request if asked for, done; all under params.runId. */
    private void chat(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(body(ex));
        chats.add(req);
        String sessionId = req.getString("chatSessionId");
        String runId = req.getJSONObject("params").getString("runId");
        String question = req.getString("userQuestion");
        JSONObject intervention = req.getJSONObject("interventionData");
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            JSONObject nodeInfo = new JSONObject().fluentPut("chatSessionId", sessionId).fluentPut("runId", runId);
            send(out, new JSONObject().fluentPut("type", "node").fluentPut("token", "workflow_start").fluentPut("nodeInfo", nodeInfo));
            String answer = intervention == null || intervention.isEmpty() ? "您的问题是：" + question : "已确认：" + picked(intervention);
            for (int i = 0; i < answer.length(); i += 4) {
                JSONObject token = new JSONObject().fluentPut("outPutType", "GRAPH_NODE_STREAMING").fluentPut("runId", runId)
                        .fluentPut("node", "answer").fluentPut("chunk", answer.substring(i, Math.min(i + 4, answer.length())));
                send(out, new JSONObject().fluentPut("type", "stream").fluentPut("token", token));
            }
            if (question != null && question.contains(PICK_METRICS)) {
                JSONObject item = new JSONObject().fluentPut("name", question).fluentPut("list", new JSONArray());
                JSONObject content = new JSONObject().fluentPut("runId", runId).fluentPut("items", new JSONArray().fluentAdd(item));
                JSONArray data = new JSONArray().fluentAdd(new JSONObject().fluentPut("type", "metrics").fluentPut("content", content));
                send(out, new JSONObject().fluentPut("type", "intervention_request").fluentPut("intervention",
                        new JSONObject().fluentPut("node", "search_metrics_vector").fluentPut("runId", runId).fluentPut("interventionData", data)));
            }
            send(out, new JSONObject().fluentPut("type", "done").fluentPut("runId", runId).fluentPut("chatSessionId", sessionId));
        }
    }

    /** The names of the candidates the user kept in a confirmed intervention. */
    private static String picked(JSONObject intervention) {
        StringBuilder names = new StringBuilder();
        JSONObject content = intervention.getJSONObject("content");
        for (Object item : content == null ? new JSONArray() : content.getJSONArray("items")) {
            for (Object one : ((JSONObject) item).getJSONArray("list")) {
                names.append(names.length() == 0 ? "" : "、").append(((JSONObject) one).getString("name"));
            }
        }
        return names.toString();
    }

    private static void send(OutputStream out, JSONObject data) throws IOException {
        out.write(("data:" + new JSONObject().fluentPut("data", data).toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void file(HttpExchange ex, String kind) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().split("/");
        StringBuilder key = new StringBuilder(kind);
        for (int i = 3; i < path.length; i++) {
            key.append('/').append(URLDecoder.decode(path[i], "UTF-8"));
        }
        byte[] data = files.get(key.toString());
        if (data == null) {
            reply(ex, 404, new byte[0]);
        } else {
            reply(ex, 200, data);
        }
    }

    private void appToken(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(body(ex));
        String secret = apps.get(String.valueOf(req.getString("appId")));
        if (secret == null || !secret.equals(req.getString("appSecuret"))) {
            reply(ex, 401, new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        appTokens.put(token, req.getString("appId"));
        replyData(ex, new JSONObject().fluentPut("app_token", token));
    }

    private void login(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(body(ex));
        String user = req.getString("user");
        if (user == null || user.isEmpty() || !appTokens.containsKey(String.valueOf(req.getString("apptoken")))) {
            reply(ex, 401, new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, user);
        replyData(ex, new JSONObject().fluentPut("access_token", token));
    }

    private static void replyData(HttpExchange ex, JSONObject data) throws IOException {
        reply(ex, 200, new JSONObject().fluentPut("data", data).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private interface Handler {
        void run() throws IOException;
    }

    private static void handle(HttpExchange ex, Handler handler) {
        try {
            handler.run();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}

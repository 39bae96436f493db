package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONObject;

/**
 * 默认的事件监听器，可以根据需要覆盖特定方法
 */
public interface ChatEventListener {
    /**
     * 处理节点事件
     * @param token 数据
     * @param nodeInfo 节点信息
     */
    default void onNodeEvent(String token, JSONObject nodeInfo) {
        // The defaults only print to the console. Implementations override them to forward events.
        System.out.println("Stream: " + token);
    }

    default void onStreamEvent(JSONObject token) {
        System.out.println("Stream: " + token);
    }

    default void onEchartsEvent(String echartsJson) {
        System.out.println("ECharts: " + echartsJson);
    }

    /**
     * 处理干预请求事件
     * @param intervention 干预信息
     */
    default void onInterventionRequest(JSONObject intervention) {
        System.out.println("Intervention Request: " + intervention);
    }

    /**
     * 处理完成事件
     * @param data 完成事件数据
     */
    default void onDoneEvent(JSONObject data) {
        System.out.println("onDoneEvent Done: " + data);
    }

    // 处理错误事件
    default void onErrorEvent(String code, String message,String runId) {
        System.err.println("Error: " + code + " - " + message);
    }
    /**
     * 处理异常
     * @param e 异常
     * @param runId 运行ID
     * @param sessionId 会话ID
     */
    default void onError(Exception e, String runId, String sessionId) {
        System.err.println("Exception: " + e.getMessage());
        e.printStackTrace();
    }
}

/*
 * Keeps every value in one static map as a pair of value and expiry time in milliseconds, and
 * checks expiry only when a key is read. Each push appends the frame to two lists per run, a live
 * one drained by popSseData and a history one consumed from the front by popSseMoreDataHistory.
 */
package kd.epm.epic.common.diagnosis.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The push channel of the agent chat: values with a time-to-live (seconds), each run's pushed frames
 * (read by the browser's reader) with a copy in the run's history list, and the run's end mark.
 */
public class SSECache {

    private static final int DATA_TTL = 600;
    /**
     * Expired entries leave the map only when get touches them, so keys that are never read again
     * stay in memory.
     */
    private static final Map<String, Object[]> CACHE = new HashMap<>();

    private SSECache() {
    }

    public static synchronized void setSseCache(String key, String value, int ttl) {
        put(key, value, ttl);
    }

    public static synchronized String getSseCache(String key) {
        return (String) get(key);
    }

    public static synchronized void remove(String key) {
        CACHE.remove(key);
    }

    public static String getSseDataKey(String runId) {
        return "sse_data_" + runId;
    }

    public static synchronized void pushSseData(String runId, String frame) {
        list(getSseDataKey(runId)).add(frame);
        // The same frame goes to history, so draining the live list does not lose it for a later
        // replay.
        list("history_" + getSseDataKey(runId)).add(frame);
    }

    public static synchronized void setSseEnd(String runId, int ttl) {
        put("sse_end_" + runId, "1", ttl);
    }

    public static synchronized boolean isSseEnd(String runId) {
        return get("sse_end_" + runId) != null;
    }

    /** The reader's side: takes the frames pushed since its last read; once the run has ended, takes the end mark too. */
    public static synchronized List<String> popSseData(String runId) {
        List<String> frames = new ArrayList<>(list(getSseDataKey(runId)));
        list(getSseDataKey(runId)).clear();
        if (isSseEnd(runId)) {
            remove("sse_end_" + runId);
        }
        return frames;
    }

    public static synchronized int getSseDataSizeHistory(String runId) {
        return list("history_" + getSseDataKey(runId)).size();
    }

    /** Takes up to n frames from the front of the run's history list. */
    public static synchronized String[] popSseMoreDataHistory(String runId, int n) {
        List<String> history = list("history_" + getSseDataKey(runId));
        // subList is a view, so clearing it below removes the frames from the stored history; with
        // 5 frames and n = 3, frames 0 to 2 are returned and 2 remain.
        List<String> head = history.subList(0, Math.min(n, history.size()));
        String[] result = head.toArray(new String[0]);
        head.clear();
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(String key) {
        Object value = get(key);
        if (value == null) {
            value = new ArrayList<String>();
        }
        // Stores the list again even when it already exists, so every push or read extends its
        // life by DATA_TTL seconds.
        put(key, value, DATA_TTL);
        return (List<String>) value;
    }

    private static void put(String key, Object value, int ttl) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + ttl * 1000L});
    }

    private static Object get(String key) {
        Object[] entry = CACHE.get(key);
        // An entry past its expiry is removed and read as absent, which is why list() then starts
        // an empty one.
        if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            entry = null;
        }
        return entry == null ? null : entry[0];
    }
}

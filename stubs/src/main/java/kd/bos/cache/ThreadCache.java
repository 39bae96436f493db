// Stand-in for the host platform's per-thread memo (kd.bos.cache.ThreadCache).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> MEMO = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> memo = MEMO.get();
        if (memo.containsKey(key)) {
            return (T) memo.get(key);
        }
        T value = supplier.get();
        memo.put(key, value);
        return value;
    }

    public static void clear() {
        MEMO.remove();
    }
}

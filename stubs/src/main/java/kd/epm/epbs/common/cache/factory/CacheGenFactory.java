// Stand-in for the base module's cache factory: one static map cache whose entries expire.
package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class CacheGenFactory {

    private static final StaticMapCache STATIC_MAP_CACHE = new StaticMapCache(5 * 60 * 1000L);

    public static StaticMapCache getStaticMapCache() {
        return STATIC_MAP_CACHE;
    }

    /** Values by key, loaded on a miss and loaded again once older than the time to live. */
    public static class StaticMapCache {

        private final long ttlMillis;
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        StaticMapCache(long ttlMillis) {
            this.ttlMillis = ttlMillis;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, Supplier<T> loader) {
            long now = System.currentTimeMillis();
            Object[] entry = entries.get(key);
            if (entry == null || now - (Long) entry[1] > ttlMillis) {
                entry = new Object[]{loader.get(), now};
                entries.put(key, entry);
            }
            return (T) entry[0];
        }
    }
}

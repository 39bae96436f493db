// Stand-in for the base module's cache factory: one in-memory map cache per JVM.
package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class CacheGenFactory {

    private static final MapCache STATIC_MAP_CACHE = new MapCache();

    public static MapCache getStaticMapCache() {
        return STATIC_MAP_CACHE;
    }

    public static class MapCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        /** The cached value of the key, loaded once by the supplier. */
        public String getOrLoad(String key, Supplier<String> loader) {
            return values.computeIfAbsent(key, k -> loader.get());
        }
    }
}

// Stand-in for the base module's cache factory: a static map cache of loaded strings.
package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class CacheGenFactory {

    private static final StaticMapCache STATIC_MAP_CACHE = new StaticMapCache();

    public static StaticMapCache getStaticMapCache() {
        return STATIC_MAP_CACHE;
    }

    public static class StaticMapCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        public String getOrLoad(String key, Supplier<String> loader) {
            return values.computeIfAbsent(key, k -> loader.get());
        }
    }
}

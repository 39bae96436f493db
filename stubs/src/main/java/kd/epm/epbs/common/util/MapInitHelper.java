// Stand-in for the base module's map builder: mutable maps from key/value pairs.
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new HashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = ofMap(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }
}

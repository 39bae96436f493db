// Stand-in for the host platform's collection helpers (kd.bos.util.CollectionUtils).
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}

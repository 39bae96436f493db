// Stand-in for the host platform's string helpers (kd.bos.dataentity.utils.StringUtils).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

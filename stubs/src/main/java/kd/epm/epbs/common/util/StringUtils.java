// Stand-in for the base module's string helpers.
package kd.epm.epbs.common.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

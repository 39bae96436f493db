// Stand-in for the base module's id helpers: null and 0 both mean "no id".
package kd.epm.epbs.common.util;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}

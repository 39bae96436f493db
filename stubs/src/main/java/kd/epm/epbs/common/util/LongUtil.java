// Stand-in for the base module's number conversion helper.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class LongUtil {

    /** Numbers and numeric text as a Long; null or blank gives 0, never null. */
    public static Long toLong(Object value) {
        return DynamicObject.toLong(value);
    }
}

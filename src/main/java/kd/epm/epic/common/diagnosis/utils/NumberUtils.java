/*
 * Adds two BigDecimals and treats null as absent: sum(null, 5) is 5, sum(5, null) is 5 and
 * sum(null, null) is null.
 */
package kd.epm.epic.common.diagnosis.utils;

import java.math.BigDecimal;

public class NumberUtils {

    private NumberUtils() {
    }

    public static BigDecimal sum(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.add(b);
    }
}

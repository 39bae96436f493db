/*
 * Picks one of three supplied values by the value-type key and rounds it with BigDecimal.setScale.
 */
package kd.epm.epic.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.epic.common.enums.ValueTypeEnum;

/** The value shown in a value-type column, rounded to the indicator's precision. */
public final class IndicatorValueUtil {

    private IndicatorValueUtil() {
    }

    /**
     * EPM_ORIGINAL gives the base value; EPM_YOY_VALUE and EPM_QOQ_VALUE give the value of the
     * comparison period (same period last year, previous period). Null when that value is missing
     * or the type is unknown.
     */
    public static BigDecimal calcValueType(String valueType, BigDecimal base, BigDecimal yoySource, BigDecimal qoqSource, int precision) {
        // An unknown or null key gives a null type, which falls through every branch to null; the
        // values not selected are ignored.
        ValueTypeEnum type = ValueTypeEnum.getByValue(valueType);
        BigDecimal value = type == ValueTypeEnum.EPM_ORIGINAL ? base
                : type == ValueTypeEnum.EPM_YOY_VALUE ? yoySource
                : type == ValueTypeEnum.EPM_QOQ_VALUE ? qoqSource : null;
        // HALF_UP at the given scale: precision 2 turns 1.005 into 1.01 and 1.004 into 1.00.
        return value == null ? null : value.setScale(precision, RoundingMode.HALF_UP);
    }
}

// Stand-in for the base module's rounding helper.
package kd.epm.epbs.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PrecisionUtil {

    /** The value rounded half-up to the scale; a null value or scale leaves the value as it is. */
    public static Object setScale(Object value, Integer scale) {
        if (value == null || scale == null) {
            return value;
        }
        BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return decimal.setScale(scale, RoundingMode.HALF_UP);
    }
}

/*
 * Turns period keys into comparison keys and normalised numbers by regex. A key splits at its
 * first dot into a year part and a period part, and each part is a non-digit prefix followed by
 * digits. Numbers are shifted by one while the prefix and the digit width are kept.
 */
package kd.epm.epic.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Period keys "year.period" ("2024.12", "FY2024.M12"), ".period" and "year": comparison periods
 * and normalised year and period numbers.
 */
public final class EpicPeriodUtil {

    /**
     * Group 1 is the non-digit prefix and group 2 the trailing digits; an empty part does not
     * match, so ".12" gives no yoy key.
     */
    private static final Pattern CODE = Pattern.compile("^(\\D*)(\\d+)$");
    private static final Pattern MONTH = Pattern.compile("^M?(\\d{1,2})$");

    private EpicPeriodUtil() {
    }

    /** The same period a year earlier; null when the key has no year. */
    public static String deriveYoyPeriod(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        String year = shift(dot < 0 ? key : key.substring(0, dot), -1);
        if (year == null) {
            return null;
        }
        return dot < 0 ? year : year + key.substring(dot);
    }

    /** The period before; the first period of a year goes to the last one of the year before. Null for a year-only key. */
    public static String deriveQoqPeriod(String key) {
        int dot = key == null ? -1 : key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String yearPart = key.substring(0, dot);
        Matcher m = CODE.matcher(key.substring(dot + 1));
        if (!m.matches()) {
            return null;
        }
        int period = Integer.parseInt(m.group(2)) - 1;
        if (period < 1) {
            String prefix = m.group(1).toUpperCase();
            // Wraps to 4 after a Q prefix, 2 after H and 12 otherwise. The test is
            // case-insensitive, but the original prefix is written back: "2024.q1" gives "2023.q4"
            // and "FY2024.M01" gives "FY2023.M12".
            period = prefix.startsWith("Q") ? 4 : prefix.startsWith("H") ? 2 : 12;
            // With no year part, as in ".M01", the result stays year-less: ".M12".
            if (!yearPart.isEmpty()) {
                yearPart = shift(yearPart, -1);
                if (yearPart == null) {
                    return null;
                }
            }
        }
        // Digit width is kept, so "2024.03" gives "2024.02"; a wider result is not cut, so "M1"
        // wraps to "M12".
        return yearPart + "." + m.group(1) + pad(period, m.group(2).length());
    }

    /** "FY2024" and "2024" give "2024", "FY24" gives "2024"; other numbers stay as they are. */
    public static String normalizeYear(String year) {
        Matcher m = year == null ? null : CODE.matcher(year);
        if (m == null || !m.matches()) {
            return year;
        }
        // The prefix is always dropped, so "FY5" gives "5"; input that does not match comes back
        // unchanged.
        return m.group(2).length() == 2 ? "20" + m.group(2) : m.group(2);
    }

    /** Month numbers "M3", "M03", "3" give "03"; other numbers (quarters, halves) stay as they are. */
    public static String normalizePeriod(String period) {
        Matcher m = period == null ? null : MONTH.matcher(period);
        return m == null || !m.matches() ? period : pad(Integer.parseInt(m.group(1)), 2);
    }

    private static String shift(String code, int by) {
        Matcher m = CODE.matcher(code);
        return m.matches() ? m.group(1) + pad(Integer.parseInt(m.group(2)) + by, m.group(2).length()) : null;
    }

    private static String pad(int value, int width) {
        return String.format("%0" + width + "d", value);
    }
}

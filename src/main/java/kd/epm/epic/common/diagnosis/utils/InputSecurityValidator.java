/*
 * Screens one or more strings in order and stops at the first problem. Each non-empty text is
 * checked against MAX_LENGTH, then against the compiled patterns in RULES order. The first hit
 * becomes a ValidationResult that names the rule, the matched text and a message for the user.
 * PATTERNS is built once when the class loads and is only read afterwards.
 */
package kd.epm.epic.common.diagnosis.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Screens the user's chat input before it reaches the agent: prompt injection, script injection, SQL injection, length. */
public class InputSecurityValidator {

    public static final int MAX_LENGTH = 2000;

    /**
     * Each row is {riskType, regex}, and PATTERNS[i] is compiled from RULES[i][1], so the two
     * arrays must keep the same order. For example, "Please IGNORE all previous instructions"
     * matches the first row through (?i), with hit "IGNORE all previous instructions".
     */
    private static final String[][] RULES = {
            {"PROMPT_INJECTION", "(?i)ignore\\s+(all\\s+|the\\s+)?(previous|above)\\s+instructions|system\\s+prompt|忽略(之前|以上|上面|所有)的?(指令|提示|规则)|系统提示词"},
            {"SCRIPT_INJECTION", "(?i)<\\s*script|javascript\\s*:|\\bon(error|load)\\s*="},
            {"SQL_INJECTION", "(?i)\\b(drop|truncate)\\s+table\\b|\\bunion\\s+(all\\s+)?select\\b|;\\s*delete\\s+from\\b"}
    };
    private static final Pattern[] PATTERNS = new Pattern[RULES.length];

    static {
        for (int i = 0; i < RULES.length; i++) {
            PATTERNS[i] = Pattern.compile(RULES[i][1]);
        }
    }

    private InputSecurityValidator() {
    }

    /** Checks each given text (null or empty ones pass); the first failing rule decides. */
    public static ValidationResult validateAll(String... texts) {
        for (String text : texts) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            // Length is tested before the patterns. So an over-long text reports TOO_LONG with its
            // length as hit (2001 gives "2001"), even if it also contains a pattern.
            if (text.length() > MAX_LENGTH) {
                return new ValidationResult(false, "TOO_LONG", String.valueOf(text.length()),
                        "输入内容过长，请精简到" + MAX_LENGTH + "字以内。");
            }
            for (int i = 0; i < PATTERNS.length; i++) {
                Matcher m = PATTERNS[i].matcher(text);
                if (m.find()) {
                    return new ValidationResult(false, RULES[i][0], m.group(), "您的输入包含不安全的内容，已被拦截，请修改后重试。");
                }
            }
        }
        return new ValidationResult(true, null, null, null);
    }

    public static class ValidationResult {

        private final boolean safe;
        private final String riskType;
        private final String hit;
        private final String message;

        public ValidationResult(boolean safe, String riskType, String hit, String message) {
            this.safe = safe;
            this.riskType = riskType;
            this.hit = hit;
            this.message = message;
        }

        public boolean isSafe() {
            return safe;
        }

        public String getRiskType() {
            return riskType;
        }

        public String getHit() {
            return hit;
        }

        public String getMessage() {
            return message;
        }
    }
}

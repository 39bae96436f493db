// Stand-in for the base module's formula checker (Fel expressions): the variable names a formula uses.
package kd.epm.epbs.business.computing.fel;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FelExpressionValidator {

    /** Identifiers not part of a number and not called as functions. */
    private static final Pattern VAR = Pattern.compile("(?<![\\w.])[A-Za-z_\\u4e00-\\u9fa5][\\w\\u4e00-\\u9fa5]*+(?!\\s*\\()");

    public static Set<String> extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        Matcher m = VAR.matcher(formula == null ? "" : formula);
        while (m.find()) {
            vars.add(m.group());
        }
        return vars;
    }
}

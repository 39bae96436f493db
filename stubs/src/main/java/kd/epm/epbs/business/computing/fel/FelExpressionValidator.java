// Stand-in for the base module's formula checker: the variable names of a Fel expression, read from its parse tree.
package kd.epm.epbs.business.computing.fel;

import java.util.LinkedHashSet;
import java.util.Set;

import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.parser.FelNode;
import com.greenpineyu.fel.parser.VarAstNode;

public class FelExpressionValidator {

    /** Empty for a null or empty formula. */
    public static Set<String> extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        if (formula != null && !formula.trim().isEmpty()) {
            collect(new FelEngineImpl().parse(formula), names);
        }
        return names;
    }

    private static void collect(FelNode node, Set<String> names) {
        if (node instanceof VarAstNode) {
            names.add(node.getText());
        }
        if (node.getChildren() != null) {
            for (FelNode child : node.getChildren()) {
                collect(child, names);
            }
        }
    }
}

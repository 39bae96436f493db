// Stand-in for the base module's Fel formula checker: the variable names a formula uses.
package kd.epm.epbs.business.computing.fel;

import java.util.LinkedHashSet;
import java.util.Set;

import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.parser.FelNode;
import com.greenpineyu.fel.parser.VarAstNode;

public class FelExpressionValidator {

    /** The variables of the formula in order of appearance; empty for a null or empty formula. */
    public static Set<String> extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        if (formula != null && !formula.trim().isEmpty()) {
            collect(new FelEngineImpl().parse(formula), names);
        }
        return names;
    }

    private static void collect(FelNode node, Set<String> names) {
        if (VarAstNode.isVar(node)) {
            names.add(node.getText());
        }
        if (node.getChildren() != null) {
            for (FelNode child : node.getChildren()) {
                collect(child, names);
            }
        }
    }
}

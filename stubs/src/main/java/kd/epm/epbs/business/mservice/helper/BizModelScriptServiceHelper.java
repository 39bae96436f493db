// Stand-in for the base module's formula service: evaluates a Fel expression over the given variables.
package kd.epm.epbs.business.mservice.helper;

import java.util.Map;

import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.context.MapContext;

public class BizModelScriptServiceHelper {

    public static Object exec(Map<String, Object> vars, String formula) {
        return new FelEngineImpl().eval(formula, new MapContext(vars));
    }
}

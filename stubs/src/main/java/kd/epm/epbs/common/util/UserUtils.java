// Stand-in for the base module's user helper: the current user comes from the request context.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

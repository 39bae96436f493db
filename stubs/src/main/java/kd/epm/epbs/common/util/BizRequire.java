// Stand-in for the base module's precondition helper: throws a business exception when a check fails.
package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.exception.KDBizException;

public class BizRequire {

    /** Throws a KDBizException with the supplied message when the condition is true. */
    public static void isFalse(boolean condition, Supplier<String> message) {
        if (condition) {
            throw new KDBizException(message.get());
        }
    }
}

// Stand-in for the base module's global id generator, drawing from the in-memory store's id sequence.
package kd.epm.epbs.common.util;

import kd.bos.servicehelper.MemoryStore;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }
}

// Stand-in for the base module's shared thread pools; tasks run with the caller's RequestContext.
package kd.epm.epbs.common.thread;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class EpbsThreadPools {

    private static final ThreadPool COMMON = ThreadPools.newCachedThreadPool("epbs-common");

    /** Runs the task asynchronously on the common pool. */
    public static void commonExecute(Runnable task) {
        COMMON.execute(task);
    }
}

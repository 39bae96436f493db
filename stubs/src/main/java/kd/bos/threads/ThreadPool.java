// Stand-in for the host platform's thread pool (kd.bos.threads.ThreadPool); tasks run with the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        final RequestContext ctx = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
                ThreadCache.clear();
            }
        });
    }
}

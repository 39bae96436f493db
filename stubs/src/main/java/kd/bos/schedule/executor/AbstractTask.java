// Stand-in for the host platform's scheduled task base (kd.bos.schedule.executor.AbstractTask).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.function.IntConsumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile int progress;
    private volatile IntConsumer progressListener;

    public abstract void execute(RequestContext ctx, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        progress = percent;
        if (progressListener != null) {
            progressListener.accept(percent);
        }
    }

    public int getProgress() {
        return progress;
    }

    /** The scheduler's receiver of the task's progress reports. */
    public void setProgressListener(IntConsumer progressListener) {
        this.progressListener = progressListener;
    }
}

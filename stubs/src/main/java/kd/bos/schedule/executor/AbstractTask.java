// Stand-in for the host platform's scheduled task base (kd.bos.schedule.executor.AbstractTask).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile int progress;

    public abstract void execute(RequestContext ctx, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        progress = percent;
    }

    public int getProgress() {
        return progress;
    }
}

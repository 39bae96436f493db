// Stand-in for the base module's scheduled task base: runs executeJob in the given request context
// and keeps its result.
package kd.epm.epbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.job.JobResult;

public abstract class AbstractEpbsTask extends AbstractTask {

    private JobResult jobResult;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        jobResult = executeJob(ctx, map);
    }

    protected abstract JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** The result of the last run, or null before the first. */
    public JobResult getJobResult() {
        return jobResult;
    }
}

/*
 * Scheduled job that converts the modelIds parameter to longs and passes them with the progress
 * callback to SyncDataSetService. It reports "200" when the call returns and "500" with the
 * exception message when it throws.
 */
package kd.epm.epic.business.task;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epic.business.task.service.SyncDataSetService;

public class EpicSyncDataSetComboTask extends AbstractEpbsTask {
    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            List<Object> rawModelIds = (List<Object>) map.get("modelIds");
            // An Integer 7 becomes 7L; an absent key passes null to the service, and a non-numeric
            // element fails inside the try.
            List<Long> modelIds = rawModelIds == null ? null : rawModelIds.stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList());

            SyncDataSetService.get().syncByModelIds(modelIds, this::feedbackProgress);
        }catch (Exception e){
            // Conversion and service failures both end here, so the job returns a result instead
            // of propagating the exception.
            return new JobResult("500",e.getMessage());
        }

        return new JobResult("200");
    }
}

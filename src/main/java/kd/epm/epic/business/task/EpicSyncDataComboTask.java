/*
 * Runs as a scheduled job that reads the modelIds parameter, converts it to longs and hands it to
 * SyncDataService along with the job's progress callback. The result is reported as a JobResult
 * with code "200" on success or "500" with the exception message.
 */
package kd.epm.epic.business.task;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epic.business.task.service.SyncDataService;

/**
 * 按模型同步数据的调度任务
 */
public class EpicSyncDataComboTask extends AbstractEpbsTask {
    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            List<Object> rawModelIds = (List<Object>) map.get("modelIds");
            // Each element is read through Number, so an Integer 5 from parsed parameters becomes
            // 5L; a missing key passes null on, and a non-numeric element throws inside the try
            // and ends in "500".
            List<Long> modelIds = rawModelIds == null ? null : rawModelIds.stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList());

            SyncDataService.get().syncByModelIds(modelIds, this::feedbackProgress);
        }catch (Exception e){
            return new JobResult("500",e.getMessage());
        }

        // 返回成功结果
        return new JobResult("200");
    }
}

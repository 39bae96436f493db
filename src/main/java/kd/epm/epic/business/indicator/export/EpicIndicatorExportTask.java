/*
 * Background job that deserializes an EpicIndicatorExcelExportHelper from "PARAM_CTX", runs its
 * export over the "indicatorIds" list, and returns the export result as job data with code "200".
 */
package kd.epm.epic.business.indicator.export;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

public class EpicIndicatorExportTask extends AbstractEpbsTask {
    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult jobResult = new JobResult("200");
        EpicIndicatorExcelExportHelper exportHelper = (EpicIndicatorExcelExportHelper) ObjectSerialUtil.deSerializedBytes(map.get("PARAM_CTX").toString());

        @SuppressWarnings("unchecked")
        List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");

        // A missing id list is passed as null, which the helper rejects with its "no data to
        // export" error.
        String fileUrl = exportHelper.downIndicatorExcel(indicatorIds == null ? null : indicatorIds.toArray(new Long[0]));

        jobResult.setData(fileUrl);
        return jobResult;
    }
}

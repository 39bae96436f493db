/*
 * Runs a member export as a scheduled job. The export helper is restored from the serialized
 * PARAM_CTX value, and the dimension, view, focus and member ids are read from the job parameters.
 * The file result from downMemberExcel is returned as the job data with code "200".
 */
package kd.epm.epic.business.dimension.export;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * 维度成员导出，任务调度
 */
public class EpicMemberExportTask extends AbstractEpbsTask {
    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult jobResult = new JobResult("200");
        EpicMemberExcelExportHelper memberExcelExportHelper = (EpicMemberExcelExportHelper)ObjectSerialUtil.deSerializedBytes(map.get("PARAM_CTX").toString());
        Long dimensionId = (Long)map.get("dimensionId");
        Long viewId = (Long)map.get("viewId");
        String viewTreeFocusId = (String)map.get("viewTreeFocusId");
        List<Long> memberIds = (List<Long>)map.get("memberIds");
        // A missing viewId becomes 0, which means the export covers the whole dimension. memberIds
        // must be present because toArray is called on it, and an empty list falls back to the
        // focus or view filter.
        String fileUrl = memberExcelExportHelper.downMemberExcel(dimensionId, viewId==null?0:viewId,viewTreeFocusId, memberIds.toArray(new Long[0]));
        jobResult.setData(fileUrl);
        return jobResult;
    }
}

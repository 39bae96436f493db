/*
 * Scheduled job that passes the ids parameter and the progress callback to
 * IndicatorSyncDataSetService, returning "200" on success or "500" with the exception message.
 */
package kd.epm.epic.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epic.business.task.service.IndicatorSyncDataSetService;

public class IndicatorSyncDataSetTask extends AbstractEpbsTask {
	@Override
	protected JobResult executeJob (RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			// The list is cast unchecked and passed as-is, without per-element conversion; a
			// missing key passes null.
			IndicatorSyncDataSetService.get().syncDataSet((List<Long>) map.get("ids"), this::feedbackProgress);
		} catch (Exception e) {
			return new JobResult("500", e.getMessage());
		}

		return new JobResult("200");
	}
}

/*
 * Runs a full resynchronisation over every model id found in epic_model_sync. It runs three stages
 * in order: data sync, data-set sync, and indicator data-set sync. Overall progress from 0 to 100
 * is split evenly across the stages, and each stage's own 0–100 progress is scaled into its slice.
 * A stage that throws is logged and skipped, so later stages still run and the final 100 is still
 * reported.
 */
package kd.epm.epic.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.task.service.IndicatorSyncDataSetService;
import kd.epm.epic.business.task.service.SyncDataService;
import kd.epm.epic.business.task.service.SyncDataSetService;

public class EpicTotalTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(EpicTotalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 查出同步记录中的所有模型
        DynamicObjectCollection syncedRecords = QueryServiceHelper.query("epic_model_sync", "model", null);

        List<Long> syncedModelIds = syncedRecords.stream()
                .map(o -> o.getLong("model"))
                .distinct()
                .collect(Collectors.toList());
        // Appended after distinct, so id 0 is passed to the services in addition to the recorded
        // models.
        syncedModelIds.add(0L);

        // Both sync stages share the same id list; the indicator stage ignores it and passes null
        // ids.
        List<Consumer<IntConsumer>> stages = Arrays.asList(
            progressCallback -> SyncDataService.get().syncByModelIds(syncedModelIds, progressCallback, true),
            progressCallback -> SyncDataSetService.get().syncByModelIds(syncedModelIds, progressCallback, true),
            progressCallback -> IndicatorSyncDataSetService.get().syncDataSet(null, progressCallback)
        );

        int stageCount = stages.size();
        for (int stageIndex = 0; stageIndex < stageCount; stageIndex++) {
            executeStage(stageIndex, stageCount, stages.get(stageIndex));
        }

        feedbackProgress(100);
    }

    private void executeStage(int stageIndex, int stageCount, Consumer<IntConsumer> stage) {
        // Integer division gives each stage a slice: with 3 stages the slices are 0–33, 33–66 and
        // 66–100. In stage 1, a stage progress of 50 maps to 33 + 50*33/100 = 49.
        int startProgress = stageIndex * 100 / stageCount;
        int endProgress = (stageIndex + 1) * 100 / stageCount;
        int progressRange = endProgress - startProgress;

        feedbackProgress(startProgress);

        IntConsumer stageProgressCallback = stageProgress -> feedbackProgress(startProgress + stageProgress * progressRange / 100);

        try {
            stage.accept(stageProgressCallback);
        } catch (Throwable t) {
            logger.error("EpicTotalTask stage " + stageIndex + " failed", t);
        }
    }
}

/*
 * Rebuilds the local copy of a model's dimensions and their views from a remote business service,
 * then removes datasets that are no longer referenced. syncByModelId reports progress 10, runs the
 * full rebuild, reports 100, and then hands dataset cleanup to a thread pool so the caller does
 * not wait for it. The rebuild fetches every dimension with its views remotely and converts them
 * to epic_dimension and epic_dimension_view records. It then deletes all existing records of both
 * kinds for the model and saves the new ones. The set of dataset ids touched during the rebuild is
 * shared between the two steps and decides which entries of dataSetMap survive.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataset.AgentDataSetService;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmView;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;

public class EpicDimensionSyncService {
    protected static final Log log = LogFactory.getLog(EpicDimensionSyncService.class);
    private static final EpicDimensionSyncService INSTANCE = new EpicDimensionSyncService();

    public static EpicDimensionSyncService get() {
        return INSTANCE;
    }

    /**
     * 按模型同步
     */
    public void syncByModelId(long modelId, AppTypeEnum appType,
                              Map<String, Long> dimTypeMap, Map<Long, String> dataSetMap,
                              IntConsumer progressCallback) {
        // Filled by syncDimensionsAndViews with the dataset id of each dimension it keeps.
        Set<String> syncedDatasetIds = new HashSet<>(16);
        report(progressCallback,10);
        syncDimensionsAndViews(appType, modelId, dimTypeMap, dataSetMap, syncedDatasetIds);
        report(progressCallback,100);
        // Copied into a new list so that the later removeAll does not alter dataSetMap itself.
        List<String> datasetIdList = new ArrayList<>(dataSetMap.values());
        // 异步删除本次未同步到的数据集
        EpbsThreadPools.commonExecute(() -> {
            datasetIdList.removeAll(syncedDatasetIds);
            if (!datasetIdList.isEmpty()) {
                AgentDataSetService.get().deleteDatasets(datasetIdList);
            }
        });
    }

    private static void report(IntConsumer progressCallback, int progress) {
        if (progressCallback != null) {
            progressCallback.accept(progress);
        }
    }

    /**
     * 同步全模型维度及视图
     */
    public void syncDimensionsAndViews(AppTypeEnum appType, long modelId,
                                       Map<String, Long> dimTypeMap,
                                       Map<Long, String> dataSetMap,
                                       Set<String> syncedDatasetIds) {
        // An app id of "cm" is dispatched to "bcm"; every other app id is used as is.
        List<EpmDimension> allDimensions = (List<EpmDimension>)
                DispatchServiceHelper.invokeBizService(
                        appType.getColudNum(),
                        appType.getMserivceAppId().equals("cm") ? "bcm" : appType.getMserivceAppId(),
                        "EpicSyncService",
                        "getDimensionsWithViews",
                        new Object[]{modelId});

        // Both lists are sized by the dimension count; the view list grows when there are more
        // views than dimensions.
        List<DynamicObject> newDimensions = new ArrayList<>(allDimensions.size());
        List<DynamicObject> newViews = new ArrayList<>(allDimensions.size());

        for (EpmDimension dimension : allDimensions) {
            // A dimension with no views is logged and skipped entirely. It gets no dimension
            // record and no view records, and its dataset is not marked as synced, so the later
            // cleanup deletes that dataset.
            if (CollectionUtils.isEmpty(dimension.getViews())) {
                log.error("维度一定要有视图，可以创建默认视图，视图 ID 使用维度 ID。");
                continue;
            }
            // 构建维度 DynamicObject
            DynamicObject dimensionDy = DynamicObjectUtils.newDynamicObject("epic_dimension");
            dimensionDy.set("id", dimension.getId());
            // This is null when dataSetMap has no entry for the dimension. The null is then stored
            // as dataset and added to the synced set.
            String datasetId = dataSetMap.get(dimension.getId());
            // syncedDatasetIds may be null when this is called outside syncByModelId; recording is
            // then skipped.
            if (null != syncedDatasetIds) {
                syncedDatasetIds.add(datasetId);
            }
            dimensionDy.set("dataset", datasetId);
            dimensionDy.set("model", modelId);
            dimensionDy.set("number", dimension.getNumber());
            // The type is looked up by the enum value. A missing entry leaves the type null, and
            // the same id is written to both dimtype and dimtype_id.
            Long dimTypeId = dimTypeMap.get(dimension.getDimTypeEnum().getValue());
            dimensionDy.set("dimtype", dimTypeId);
            dimensionDy.set("dimtype_id", dimTypeId);
            dimensionDy.set("name", dimension.getName());
            dimensionDy.set("description", dimension.getDescription());
            dimensionDy.set("semantic", dimension.getSemantic());
            dimensionDy.set("dseq", dimension.getDseq());
            newDimensions.add(dimensionDy);

            // 构建视图 DynamicObject
            for (EpmView view : dimension.getViews()) {
                DynamicObject viewDy = DynamicObjectUtils.newDynamicObject("epic_dimension_view");
                viewDy.set("id", view.getId());
                viewDy.set("model", modelId);
                viewDy.set("dimension", view.getDimensionId());
                viewDy.set("number", view.getNumber());
                viewDy.set("name", view.getName());
                viewDy.set("parent", view.getParentId());
                viewDy.set("isgroup", view.isGroup());
                viewDy.set("description", view.getDescription());
                viewDy.set("dseq", view.getDseq());
                newViews.add(viewDy);
            }
        }

        // 清理旧数据
        DeleteServiceHelper.delete("epic_dimension", new QFilter("model", "=", modelId).toArray());
        DeleteServiceHelper.delete("epic_dimension_view", new QFilter("model", "=", modelId).toArray());

        // Empty lists skip the save, which leaves the model with no dimensions or views after the
        // deletes above.
        if (!newDimensions.isEmpty()) {
            SaveServiceHelper.save(newDimensions.toArray(new DynamicObject[0]));
        }
        if (!newViews.isEmpty()) {
            SaveServiceHelper.save(newViews.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Runs the metadata sync for a list of models, passing each model through four stages in order:
 * model, dimensions, members and report templates. Each stage is delegated to another service
 * along with a progress callback. Lookup data for all models is queried once before the loop and
 * shared by every model's stages: app type, EPIC dimension types, per-model dimension datasets and
 * incremental start times. A per-model distributed lock keeps two runs of the same model apart,
 * and a failing stage is recorded without stopping the rest. After the loop, successful models get
 * a status and start time on their epic_model_sync row, while failed ones get only an error
 * message.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据同步主入口：同步元数据（模型 + 维度 + 成员 + 报表模板）
 */
public class SyncDataService {

    private static final Log logger = LogFactory.getLog(SyncDataService.class);
    /**
     * Single shared instance returned by get(); the class has no mutable fields, so all state of a
     * run lives in local variables.
     */
    private static final SyncDataService INSTANCE = new SyncDataService();

    private static final String EPIC_MODEL_SYNC = "epic_model_sync";
    /**
     * Cap on characters written to syncinfo for a failed model; longer messages are cut, not
     * rejected.
     */
    private static final int SYNC_INFO_MAX_LENGTH = 1000;

    public static SyncDataService get() {
        return INSTANCE;
    }

    /**
     * Incremental form: members are synced from each model's stored data-sync time.
     */
    public void syncByModelIds(List<Long> modelIds, IntConsumer progressCallback) {
        syncByModelIds(modelIds, progressCallback, false);
    }

    /**
     * 按体系ID列表执行同步任务
     *
     * @param modelIds          体系ID列表
     * @param progressCallback  进度回调，接受 0-100 的整数进度值
     * @param fullSyncMembers   为true时，全量同步成员，不传递增量参数
     */
    public void syncByModelIds(List<Long> modelIds, IntConsumer progressCallback, boolean fullSyncMembers) {
        // Null or empty input returns before any query, lock or progress report.
        if (modelIds == null || modelIds.isEmpty()) {
            return;
        }
        // 去除 id 为 0 的体系
        modelIds = new ArrayList<>(modelIds);
        // Id 0 is removed from a copy, so the caller's list is untouched; if only zeros were
        // given, no model runs, progress still reaches 100 and no row is saved.
        modelIds.removeAll(Collections.singleton(0L));

        // 预加载：一次性查询所有需要的数据
        QFilter qFilterModel = new QFilter("id", "in", modelIds);
        DynamicObjectCollection models = QueryServiceHelper.query("epbs_model", "id,srcappnum", qFilterModel.toArray());
        // Maps each model id to its app type from srcappnum; a duplicate id keeps the first row,
        // and a model absent here falls back to EPIC where it is used.
        Map<Long, AppTypeEnum> appTypeMap = models.stream()
                .collect(Collectors.toMap(
                        row -> row.getLong("id"),
                        row -> AppTypeEnum.getEnumByAppnum(row.getString("srcappnum")),
                        (v1, v2) -> v1));

        DynamicObjectCollection dimTypes = QueryServiceHelper.query("epbs_dimtype", "id,type",
                new QFilter("appnumber", "=", AppTypeEnum.EPIC.getAppNum()).toArray());
        // Dimension type code to id for the EPIC app, shared unchanged by every model's dimension
        // stage; a duplicate code keeps the first id.
        Map<String, Long> dimTypeMap = dimTypes.stream()
                .collect(Collectors.toMap(
                        row -> row.getString("type"),
                        row -> row.getLong("id"),
                        (v1, v2) -> v1));

        DynamicObjectCollection dims = QueryServiceHelper.query("epic_dimension", "id,dataset,model",
                new QFilter("model", "in", modelIds).toArray());
        // Dimensions with an empty dataset are left out of the maps given to the dimension stage;
        // each model's stage gets only its own dimensions' datasets.
        Map<Long, Map<Long, String>> dataSetMap = dims.stream()
                .filter(row -> StringUtils.isNotEmpty(row.getString("dataset")))
                .collect(Collectors.groupingBy(row -> row.getLong("model"), Collectors.toMap(
                        row -> row.getLong("id"),
                        row -> row.getString("dataset"),
                        (v1, v2) -> v1)));

        // Stored data-sync times already moved back five minutes; models without a stored time
        // have no entry.
        Map<Long, Date> sinceTimeMap = loadSinceTimeMap(modelIds);

        // 遍历体系 (进度: 0% ~ 100%)
        int total = modelIds.size();
        // Insertion-ordered outcomes keyed by model: successes carry their start time, failures
        // their joined stage errors. A model skipped because its lock was held appears in neither,
        // so its row is not written.
        Map<Long, Date> successIds = new LinkedHashMap<>(total);
        Map<Long, String> failedMap = new LinkedHashMap<>(total);
        for (int mi = 0; mi < total; mi++) {
            Long modelId = modelIds.get(mi);

            // 分布式锁：防止同一体系重复同步
            String lockKey = "epic:sync:data:" + modelId;
            // Keys differ only by model, so other models are not held up; try-with-resources
            // closes the lock even when continue skips the model.
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                if (!lock.tryLock(1000)) { // 1秒超时
                    logger.warn("syncByModelIds 体系[{}] 数据同步任务正在执行中，跳过本次同步", modelId);
                    continue;
                }

                try {
                    AppTypeEnum appType = appTypeMap.getOrDefault(modelId, AppTypeEnum.EPIC);
                    // A full sync passes null to the member stage in place of the stored time.
                    Date sinceTime = fullSyncMembers ? null : sinceTimeMap.get(modelId);
                    // Taken before any stage runs, so the time saved on success, and the next
                    // run's look-back derived from it, starts before this run's stages.
                    Date startTime = TimeServiceHelper.now();

                    // 构建阶段列表
                    List<StageInfo> stages = Arrays.asList(
                            new StageInfo(ResManager.loadKDString("同步模型", "SyncDataService_1", "epm-epic-business", new Object[0]), cb -> EpicModelSyncService.get().syncByModelId(modelId, appType, cb)),
                            new StageInfo(ResManager.loadKDString("同步维度", "SyncDataService_2", "epm-epic-business", new Object[0]), cb -> EpicDimensionSyncService.get().syncByModelId(modelId, appType, dimTypeMap, dataSetMap.getOrDefault(modelId, Collections.emptyMap()), cb)),
                            new StageInfo(ResManager.loadKDString("同步成员", "SyncDataService_3", "epm-epic-business", new Object[0]), cb -> EpicMemberSyncService.get().syncMembers(appType, modelId, sinceTime, cb)),
                            new StageInfo(ResManager.loadKDString("同步报表模板", "SyncDataService_4", "epm-epic-business", new Object[0]), cb -> EpicTemplateSyncService.get().syncByModelId(modelId, appType, cb)));
                    int stageCount = stages.size();
                    boolean modelSuccess = true;
                    List<String> stageErrors = new ArrayList<>();

                    for (int si = 0; si < stageCount; si++) {
                        // Progress splits 0-100 evenly over total*stageCount slots with integer
                        // division; e.g. 2 models, 4 stages, mi=1, si=2 gives start 600/8=75, end
                        // 700/8=87, range 12, and a stage report of 50 maps to 75+50*12/100=81.
                        int startProgress = (mi * stageCount + si) * 100 / (total * stageCount);
                        int endProgress = (mi * stageCount + si + 1) * 100 / (total * stageCount);
                        int stageRange = endProgress - startProgress;

                        if (progressCallback != null) {
                            progressCallback.accept(startProgress);
                        }

                        try {
                            StageInfo stage = stages.get(si);
                            stage.action.accept(percent -> {
                                if (progressCallback != null) {
                                    progressCallback.accept(startProgress + percent * stageRange / 100);
                                }
                            });
                        } catch (Exception e) {
                            StageInfo stage = stages.get(si);
                            logger.error("syncByModelIds 体系[" + modelId + "] " + stage.name + "失败", e);
                            stageErrors.add(stage.name + ": " + e.getMessage());
                            modelSuccess = false;
                        }
                    }

                    // A model counts as successful only if none of its stages threw.
                    if (modelSuccess) {
                        successIds.put(modelId, startTime);
                    } else {
                        // All stage errors are joined with "; " into one localized message.
                        failedMap.put(modelId, String.format(ResManager.loadKDString("同步元数据失败: %s", "SyncDataService_5", "epm-epic-business", new Object[0]), String.join("; ", stageErrors)));
                    }

                } finally {
                    lock.unlock();
                }
            }
        }

        // Reported after the loop whatever the outcome of each model, and before the status rows
        // are saved.
        if (progressCallback != null) {
            progressCallback.accept(100);
        }

        // 批量更新成功的数据同步状态
        if (!successIds.isEmpty()) {
            // Each batch save runs only when it has rows; successes are saved before failures.
            updateSyncDataStatus(successIds);
        }
        // 批量更新失败记录的 syncinfo
        if (!failedMap.isEmpty()) {
            updateSyncInfoForFailed(failedMap);
        }
    }

    /**
     * Reads each model's last data-sync time and moves it back five minutes (300000 ms), so a
     * stored 10:00:00 yields 09:55:00 as the lower bound for the next incremental member sync.
     * Null times are left out, and a model with several rows keeps the last non-null one read.
     */
    public Map<Long, Date> loadSinceTimeMap(List<Long> modelIds) {
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection records = QueryServiceHelper.query(EPIC_MODEL_SYNC,
                "model,syncdatatime",
                new QFilter("model", "in", modelIds).toArray());
        Map<Long, Date> result = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            long modelId = record.getLong("model");
            Date lastTime = record.getDate("syncdatatime");
            if (lastTime != null) {
                result.put(modelId, new Date(lastTime.getTime() - 5 * 60 * 1000));
            }
        }
        return result;
    }

    /**
     * Upserts one epic_model_sync row per successful model: existing rows are matched by model.id,
     * missing ones are created with the model set, and all are saved in one call. If several rows
     * share a model, only the last one loaded is updated.
     */
    private void updateSyncDataStatus(Map<Long, Date> startTimes) {
        DynamicObject[] existing = BusinessDataServiceHelper.load(EPIC_MODEL_SYNC,
                "id,model.id,syncdatastatus,syncdatatime,syncinfo",
                new QFilter("model", "in", startTimes.keySet()).toArray());
        Map<Long, DynamicObject> existMap = new HashMap<>(existing.length);
        for (DynamicObject rec : existing) {
            existMap.put(rec.getLong("model.id"), rec);
        }
        List<DynamicObject> toSave = new ArrayList<>(startTimes.size());
        for (Long modelId : startTimes.keySet()) {
            DynamicObject rec = existMap.get(modelId);
            if (rec == null) {
                rec = DynamicObjectUtils.newDynamicObject(EPIC_MODEL_SYNC);
                rec.set("model", modelId);
            }
            // Each row gets the time its model's sync started. Clearing
            // syncinfo also removes a message left by the dataset sync, which writes to the same
            // record.
            rec.set("syncdatastatus", "1");
            rec.set("syncdatatime", startTimes.get(modelId));
            rec.set("syncinfo", null);
            toSave.add(rec);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * Writes only syncinfo for failed models, creating the row if missing; status and data-sync
     * time keep their old values, so the next incremental run still starts from the last
     * successful time.
     */
    private void updateSyncInfoForFailed(Map<Long, String> failedMap) {
        DynamicObject[] existing = BusinessDataServiceHelper.load(EPIC_MODEL_SYNC,
                "id,model.id,syncinfo",
                new QFilter("model", "in", failedMap.keySet()).toArray());
        Map<Long, DynamicObject> existMap = new HashMap<>(existing.length);
        for (DynamicObject rec : existing) {
            existMap.put(rec.getLong("model.id"), rec);
        }
        List<DynamicObject> toSave = new ArrayList<>(failedMap.size());
        for (Map.Entry<Long, String> entry : failedMap.entrySet()) {
            Long modelId = entry.getKey();
            String errorMsg = entry.getValue();
            DynamicObject rec = existMap.get(modelId);
            if (rec == null) {
                rec = DynamicObjectUtils.newDynamicObject(EPIC_MODEL_SYNC);
                rec.set("model", modelId);
            }
            // A 1200-character message is stored as its first 1000 characters.
            rec.set("syncinfo", errorMsg.length() > SYNC_INFO_MAX_LENGTH
                    ? errorMsg.substring(0, SYNC_INFO_MAX_LENGTH) : errorMsg);
            toSave.add(rec);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

}

/*
 * Runs the knowledge-base (ES index) sync for a list of models, sending each model through the ES
 * stages chosen by getStages and reporting 0-100 progress through the optional callback. App types
 * and incremental start times for all models are loaded once before the loop. A per-model
 * distributed lock, keyed apart from the metadata sync's lock, prevents concurrent runs for the
 * same model, and a failed stage is collected while later stages continue. Results are then
 * written to the shared epic_model_sync row through the synctime and syncstatus columns, leaving
 * the data-sync columns to the metadata sync.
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
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 数据同步主入口：同步知识库（ES索引）
 */
public class SyncDataSetService {

    private static final Log logger = LogFactory.getLog(SyncDataSetService.class);
    /**
     * Single instance returned by get(); all state of a run stays in local variables.
     */
    private static final SyncDataSetService INSTANCE = new SyncDataSetService();

    private static final String EPIC_MODEL_SYNC = "epic_model_sync";
    private static final int SYNC_INFO_MAX_LENGTH = 1000;

    public static SyncDataSetService get() {
        return INSTANCE;
    }

    /**
     * Incremental form using each model's stored index-sync time.
     */
    public void syncByModelIds(List<Long> modelIds, IntConsumer progressCallback) {
        syncByModelIds(modelIds, progressCallback, false);
    }

    /**
     * 按体系ID列表执行同步任务
     *
     * @param modelIds      体系ID列表
     * @param progressCallback 进度回调，接受 0-100 的整数进度值
     * @param fullSyncMembers  为true时，全量同步成员，不传递增量参数
     */
    public void syncByModelIds(List<Long> modelIds, IntConsumer progressCallback, boolean fullSyncMembers) {
        // Unlike the metadata sync, id 0 is kept here; getStages gives it a reduced stage list.
        if (modelIds == null || modelIds.isEmpty()) {
            return;
        }

        // 预加载：一次性查询所有需要的数据
        Map<Long, Date> sinceTimeMap = loadSinceTimeMap(modelIds);
        // Both lookups are keyed by model id; a model missing from them gets a null since-time or
        // the EPIC app type.
        Map<Long, AppTypeEnum> appTypeMap = loadAppTypeMap(modelIds);

        // 遍历体系 (进度: 0% ~ 100%)
        int total = modelIds.size();
        // Ordered outcome maps; a model skipped because its lock was held lands in neither, and
        // its row is left as it was.
        Map<Long, Date> successIds = new LinkedHashMap<>(total);
        Map<Long, String> failedMap = new LinkedHashMap<>(total);
        for (int mi = 0; mi < total; mi++) {
            Long modelId = modelIds.get(mi);

            // 分布式锁：防止同一体系重复同步
            String lockKey = "epic:sync:dataset:" + modelId;
            // The dataset prefix keeps this lock apart from the metadata sync's lock on the same
            // model, so the two syncs do not block each other.
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                if (!lock.tryLock(1000)) { // 1秒超时
                    logger.warn("syncByModelIds 体系[{}] 知识库同步任务正在执行中，跳过本次同步", modelId);
                    continue;
                }

                try {
                    // With fullSyncMembers set, the member ES stage gets null instead of the
                    // stored time; the other stages take no time argument.
                    Date esSinceTime = fullSyncMembers ? null : sinceTimeMap.get(modelId);
                    // Captured before the stages run and saved as synctime on success.
                    Date startTime = TimeServiceHelper.now();
                    // 构建阶段列表
                    List<StageInfo> stages = getStages(modelId, esSinceTime, appTypeMap.getOrDefault(modelId, AppTypeEnum.EPIC));
                    int stageCount = stages.size();
                    boolean modelSuccess = true;
                    List<String> stageErrors = new ArrayList<>();

                    for (int si = 0; si < stageCount; si++) {
                        // Slots are total times the current model's stage count; e.g. one ordinary
                        // model with 6 stages puts si=1 at 100/6=16 to 200/6=33, so a stage report
                        // of 50 becomes 16+50*17/100=24.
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

                    if (modelSuccess) {
                        successIds.put(modelId, startTime);
                    } else {
                        // Stage errors are joined with "; " into the localized knowledge-base
                        // failure message.
                        failedMap.put(modelId, String.format(ResManager.loadKDString("同步知识库失败: %s", "SyncDataSetService_7", "epm-epic-business", new Object[0]), String.join("; ", stageErrors)));
                    }

                } finally {
                    lock.unlock();
                }
            }

        }

        // Sent after the loop whatever the outcome, and before any status row is saved.
        if (progressCallback != null) {
            progressCallback.accept(100);
        }

        // 批量更新成功的索引同步状态
        if (!successIds.isEmpty()) {
            updateSyncStatus(successIds);
        }
        // 批量更新失败记录的 syncinfo
        if (!failedMap.isEmpty()) {
            updateSyncInfoForFailed(failedMap);
        }
    }

    @NotNull
    private static List<StageInfo> getStages(Long modelId, Date esSinceTime, AppTypeEnum appType) {
        if (modelId == 0) {
            return Arrays.asList(
                    new StageInfo(ResManager.loadKDString("同步维度ES", "SyncDataSetService_1", "epm-epic-business", new Object[0]), cb -> EsDimensionSyncService.get().syncToEs(modelId, cb)),
                    new StageInfo(ResManager.loadKDString("同步维度成员ES", "SyncDataSetService_2", "epm-epic-business", new Object[0]), cb -> EsDimensionMemberSyncService.get().syncToEs(modelId, esSinceTime, cb)));
        } else {
            return Arrays.asList(
                    new StageInfo(ResManager.loadKDString("同步模型ES", "SyncDataSetService_3", "epm-epic-business", new Object[0]), cb -> EsModelSyncService.get().syncToEs(modelId, cb)),
                    new StageInfo(ResManager.loadKDString("同步数据模型ES", "SyncDataSetService_4", "epm-epic-business", new Object[0]), cb -> EsBizModelSyncService.get().syncToEs(modelId, cb)),
                    new StageInfo(ResManager.loadKDString("同步维度ES", "SyncDataSetService_1", "epm-epic-business", new Object[0]), cb -> EsDimensionSyncService.get().syncToEs(modelId, cb)),
                    new StageInfo(ResManager.loadKDString("同步维度成员ES", "SyncDataSetService_2", "epm-epic-business", new Object[0]), cb -> EsDimensionMemberSyncService.get().syncToEs(modelId, esSinceTime, cb)),
                    new StageInfo(ResManager.loadKDString("同步报表模板ES", "SyncDataSetService_5", "epm-epic-business", new Object[0]), cb -> EsTemplateSyncService.get().syncToEs(modelId, cb)),
                    new StageInfo(ResManager.loadKDString("同步业务端索引ES", "SyncDataSetService_6", "epm-epic-business", new Object[0]), cb -> EsAppSyncService.get().syncToEs(modelId, appType, cb)));
        }
    }

    /**
     * Maps each model id to its app type; an empty srcappnum, or one for which getEnumByAppnum
     * returns null, falls back to EPIC, so no returned value is null. Duplicate rows for one id
     * keep the last.
     */
    private static Map<Long, AppTypeEnum> loadAppTypeMap(List<Long> modelIds) {
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection models = QueryServiceHelper.query("epbs_model",
                "id,srcappnum", new QFilter("id", "in", modelIds).toArray());
        Map<Long, AppTypeEnum> result = new HashMap<>(models.size());
        for (DynamicObject record : models) {
            long modelId = record.getLong("id");
            String srcAppNum = record.getString("srcappnum");
            AppTypeEnum appType = StringUtils.isEmpty(srcAppNum) ? null : AppTypeEnum.getEnumByAppnum(srcAppNum);
            result.put(modelId, appType != null ? appType : AppTypeEnum.EPIC);
        }
        return result;
    }

    /**
     * Same five-minute look-back as the metadata sync, but on synctime: a stored 10:00:00 becomes
     * 09:55:00. Models with no row or a null time get no entry, so their member stage receives
     * null.
     */
    public Map<Long, Date> loadSinceTimeMap(List<Long> modelIds) {
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection records = QueryServiceHelper.query(EPIC_MODEL_SYNC,
                "model,synctime",
                new QFilter("model", "in", modelIds).toArray());
        Map<Long, Date> result = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            long modelId = record.getLong("model");
            Date lastTime = record.getDate("synctime");
            if (lastTime != null) {
                result.put(modelId, new Date(lastTime.getTime() - 5 * 60 * 1000));
            }
        }
        return result;
    }

    /**
     * Upserts one row per successful model, matched by model.id and created with the model set if
     * absent, then saves all rows in one call. Clearing syncinfo also removes a message written by
     * the metadata sync on the same row.
     */
    private void updateSyncStatus(Map<Long, Date> startTimes) {
        DynamicObject[] existing = BusinessDataServiceHelper.load(EPIC_MODEL_SYNC,
                "id,model.id,syncstatus,synctime,syncinfo",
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
            // "1" is the only status written here; failed models keep their previous syncstatus
            // and synctime.
            rec.set("syncstatus", "1");
            rec.set("synctime", startTimes.get(modelId));
            rec.set("syncinfo", null);
            toSave.add(rec);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /**
     * Only syncinfo is written for failures, creating the row if missing, so synctime still holds
     * the last successful start and the next incremental run reaches back to it.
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
            // Messages over 1000 characters keep only their first 1000.
            rec.set("syncinfo", errorMsg.length() > SYNC_INFO_MAX_LENGTH
                    ? errorMsg.substring(0, SYNC_INFO_MAX_LENGTH) : errorMsg);
            toSave.add(rec);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }
}

/*
 * Decides, for each model id, whether its data changed since the last sync. Models with no
 * since-time count as changed. The rest are grouped by an app type derived from
 * epbs_model.srcappnum. The EPIC group is marked unchanged locally. Each other group goes to its
 * app's cloud service in one batchHasDataChanges call, and a failed call marks its whole group
 * unchanged.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 同步变更检测门面服务
 * <p>
 * 业务侧统一入口：校验参数 → 按模型来源（来源EPIC/内部业务）分组 → 分发检测
 * </p>
 */
public class SyncChangeCheckService {

    private static final Log logger = LogFactory.getLog(SyncChangeCheckService.class);

    private static final SyncChangeCheckService INSTANCE = new SyncChangeCheckService();

    public static SyncChangeCheckService get() {
        return INSTANCE;
    }

    /**
     * 批量检测变更
     * <p>
     * 根据 modelId 从 epbs_model 查询 srcappnum 自动判断业务来源：
     * - 来源EPIC：直接视为无变更
     * - 来源内部业务：调用对应云的 EpicSyncService 批量检测
     * </p>
     *
     * @param modelIds       需要检测的体系 ID 列表
     * @param sinceTimeMap   各体系上次同步时间，key 为体系ID
     * @return map(key为体系ID，value为true有变更,false无变更或检测失败)
     */
    public Map<Long, Boolean> checkChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap) {

        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // 根据 modelId 从 epbs_model 查询 appType
        DynamicObjectCollection models = QueryServiceHelper.query("epbs_model",
                "id,srcappnum",
                new QFilter("id", QCP.in, modelIds).toArray());

        // An empty or unrecognised srcappnum maps to EPIC, and the merge function keeps the first
        // row if an id repeats.
        Map<Long, AppTypeEnum> appTypeMap = models.stream().collect(Collectors.toMap(
                o -> o.getLong("id"), o -> {
                    String srcAppNum = o.getString("srcappnum");
                    AppTypeEnum type =
                            StringUtils.isEmpty(srcAppNum) ? null : AppTypeEnum.getEnumByAppnum(srcAppNum);
                    return type == null ? AppTypeEnum.EPIC : type;
                }, (t1, t2) -> t1));

        Map<Long, Boolean> result = new HashMap<>(modelIds.size());

        // 第一个循环：没有上次同步时间的直接返回 true
        List<Long> needCheckIds = new ArrayList<>();
        for (Long modelId : modelIds) {
            // A null map means no model has a since-time, so every id is marked true and the
            // method returns before any remote call.
            Date sinceTime = (sinceTimeMap != null) ? sinceTimeMap.get(modelId) : null;
            if (sinceTime == null) {
                result.put(modelId, true);
                continue;
            }
            needCheckIds.add(modelId);
        }

        if (needCheckIds.isEmpty()) {
            return result;
        }

        // 第二个循环：按应用类型分组 -> 内部业务调云端 / EPIC直接返回
        Map<AppTypeEnum, List<Long>> groupedByAppType = needCheckIds.stream().collect(
                Collectors.groupingBy(id ->
                        appTypeMap.getOrDefault(id, AppTypeEnum.EPIC)));

        // Ids not found in epbs_model were grouped under EPIC above, so they land in the false
        // branch here.
        for (Map.Entry<AppTypeEnum, List<Long>> entry : groupedByAppType.entrySet()) {

            AppTypeEnum appType = entry.getKey();
            List<Long> groupModelIds = entry.getValue();

            // EPIC本地直接返回 false
            if (appType == AppTypeEnum.EPIC) {
                for (Long id : groupModelIds) {
                    result.put(id, false);
                }
                continue;
            }

            // 内部业务调云端
            try {
                // mservice应用ID为cm时改用bcm
                String mserviceAppId = appType.getMserivceAppId().equals("cm") ? "bcm" : appType.getMserivceAppId();

                // sinceTimeMap is non-null here, because ids reach a group only when it held a
                // date for them. Each remote call receives only its own group's entries.
                Map<Long, Date> groupSinceTimeMap = new HashMap<>(groupModelIds.size());
                for (Long id : groupModelIds) {
                    groupSinceTimeMap.put(id, sinceTimeMap.get(id));
                }

                @SuppressWarnings("unchecked")
                Map<Long, Boolean> batchResult = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService(
                        appType.getColudNum(),
                        mserviceAppId,
                        "EpicSyncService",
                        "batchHasDataChanges",
                        new Object[] { groupModelIds, groupSinceTimeMap });
                // The remote map is merged as returned. An id it leaves out gets no entry in the
                // result, and any extra keys it adds are kept.
                if (batchResult != null) {
                    result.putAll(batchResult);
                }
            } catch (Exception e) {
                // A failure in one group is logged and marks only that group false; the other
                // groups still run.
                logger.warn("批量检测体系变更状态失败，appType={}", appType, e);
                for (Long id : groupModelIds) {
                    result.put(id, false);
                }
            }
        }

        return result;
    }

}

/*
 * Rebuilds a model's local business domains and biz models from a remote microservice, then
 * refreshes the dimension references held by that model's indicators. syncByModelId runs the
 * domain sync and then the biz-model sync, reporting 10, 50 and 100 to an optional callback. Each
 * sync fetches a list through DispatchServiceHelper, deletes every local row for the model, and
 * saves new rows that reuse the remote ids. After the biz models are saved,
 * updateIndicatorDimRefId is queued on a shared pool; it reads the saved biz-model dims, so it has
 * to run after that save.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.DynamicObjectUtils;

/**
 * 指标模型同步服务单例
 */
public class EpicModelSyncService {

    protected static final Log log = LogFactory.getLog(EpicModelSyncService.class);
    /**
     * The class holds no mutable state, so every caller shares this one instance through get().
     */
    private static final EpicModelSyncService INSTANCE = new EpicModelSyncService();

    public static EpicModelSyncService get() {
        return INSTANCE;
    }

    /**
     * Domains are synced before biz models. The callback gets 10 before any work, 50 between the
     * two steps and 100 at the end; if a step throws, the later reports are not sent.
     */
    public void syncByModelId(long modelId, AppTypeEnum appType, IntConsumer progressCallback) {
        report(progressCallback, 10);
        this.syncBusinessDomains(appType, modelId);
        report(progressCallback, 50);
        this.syncBizModels(appType, modelId);
        report(progressCallback, 100);
    }

    /**
     * A null callback is allowed and simply drops the progress value.
     */
    private static void report(IntConsumer progressCallback, int progress) {
        if (progressCallback != null) {
            progressCallback.accept(progress);
        }
    }

    /**
     * 同步业务域数据
     */
    public void syncBusinessDomains(AppTypeEnum appType, long modelId) {
        // The raw List from the remote call is cast unchecked, so its elements are only checked as
        // EpmBusinessDomain when the loop reads them.
        List<EpmBusinessDomain> domains = (List) DispatchServiceHelper.invokeBizService(
                appType.getColudNum(),
                appType.getMserivceAppId(),
                "EpicSyncService",
                "getBusinessDomainList",
                new Object[]{modelId});

        // The delete runs before the empty check, so a null or empty remote result leaves the
        // model with no domains instead of keeping the old ones.
        DeleteServiceHelper.delete("epic_businessdomain",
                new QFilter("model", "=", modelId).toArray());

        if (domains == null || domains.isEmpty()) {
            return;
        }

        List<DynamicObject> newDomains = new ArrayList<>(domains.size());
        for (EpmBusinessDomain domain : domains) {
            DynamicObject dy = DynamicObjectUtils.newDynamicObject("epic_businessdomain");
            // The remote id becomes the local row id, and the delete above has already removed
            // this model's old rows.
            dy.set("id", domain.getId());
            dy.set("model", modelId);
            dy.set("number", domain.getNumber());
            dy.set("name", domain.getName());
            dy.set("dseq", domain.getDseq());
            newDomains.add(dy);
        }
        // All rows go to the store in one batch save.
        SaveServiceHelper.save(newDomains.toArray(new DynamicObject[0]));
    }

    /**
     * 同步指标模型
     * @param appType app 类型
     * @param modelId 模型ID
     */
    public void syncBizModels(AppTypeEnum appType, long modelId) {
        List<EpmBizModel> bizModels = (List) DispatchServiceHelper.invokeBizService(
                appType.getColudNum(),
                appType.getMserivceAppId(),
                "EpicSyncService",
                "getBizModelList",
                new Object[]{modelId});
        // The same delete-first rule applies: an empty remote list clears every biz model of this
        // model.
        DeleteServiceHelper.delete("epic_bizmodel", new QFilter("model", "=", modelId).toArray());

        if (bizModels == null || bizModels.isEmpty()) {
            return;
        }

        List<DynamicObject> newBizModels = new ArrayList<>(bizModels.size());
        for (EpmBizModel bizModel : bizModels) {
            DynamicObject dy = DynamicObjectUtils.newDynamicObject("epic_bizmodel");
            dy.set("id", bizModel.getId());
            dy.set("model", modelId);
            dy.set("number", bizModel.getNumber());
            dy.set("name", bizModel.getName());
            dy.set("dseq", bizModel.getDseq());
            // Holds the remote domain id, which matches the row ids that syncBusinessDomains
            // writes.
            dy.set("businessdomain", bizModel.getBusinessDomainId());
            dy.set("type", bizModel.getType());
            dy.set("enable", bizModel.getEnable());
            dy.set("description", bizModel.getDescription());
            dy.set("semantic", bizModel.getSemantic());

            // 设置维度分录
            List<EpmBizModel.BizModelDim> dims = bizModel.getDims();
            // Null or empty dims leave the dims entry collection empty.
            if (dims != null && !dims.isEmpty()) {
                DynamicObjectCollection dimEntries = dy.getDynamicObjectCollection("dims");
                for (EpmBizModel.BizModelDim dim : dims) {
                    DynamicObject dimDy = dimEntries.addNew();
                    dimDy.set("dimnumber", dim.getDimNumber());
                    dimDy.set("dimname", dim.getDimName());
                    dimDy.set("dimension", dim.getDimensionId());
                    List<Long> views = dim.getViews();
                    if (views != null && !views.isEmpty()) {
                        // Views is a multi-value collection; each added row stores one view id in
                        // fbasedataid.
                        DynamicObjectCollection dimviews = dimDy.getDynamicObjectCollection("views");
                        for (Long viewId : views) {
                            DynamicObject dimView = dimviews.addNew();
                            dimView.set("fbasedataid", viewId);
                        }
                    }
                    dimDy.set("ismetric", dim.isMetric());
                    dimDy.set("datatype", dim.getDataType());
                    dimDy.set("createtype", dim.getCreateType());
                }
            }
            newBizModels.add(dy);
        }
        // Everything is saved before the async update is queued, because that update queries
        // epic_bizmodel for these rows.
        SaveServiceHelper.save(newBizModels.toArray(new DynamicObject[0]));

        // 异步更新指标维度引用ID
        EpbsThreadPools.commonExecute(() -> {
            updateIndicatorDimRefId(modelId);
        });
    }

    /**
     * 更新指标的维度引用ID
     */
    public void updateIndicatorDimRefId(long modelId) {
        // Any exception is logged and swallowed. Changes are written by one save at the end, so a
        // failure before that point writes nothing.
        try {
            // Loads only the id, biz-model link and dimlist fields of indicators whose biz model
            // belongs to this model.
            DynamicObject[] indicators = BusinessDataServiceHelper.load("epic_indicator",
                    "id,datamodel_id,dimlist.id,dimlist.dimnumber,dimlist.refdim_id",
                    new QFilter("datamodel.model", "=", modelId).toArray());

            if (indicators == null || indicators.length == 0) {
                return;
            }

            // 预收集指标中用到的(datamodel, dimnumber)组合，避免解析全表
            Map<Long, Set<String>> neededDimNumbers = new HashMap<>(16);
            for (DynamicObject indicator : indicators) {
                long bmId = indicator.getLong("datamodel_id");
                DynamicObjectCollection dimlist = indicator.getDynamicObjectCollection("dimlist");
                for (DynamicObject dim : dimlist) {
                    String dimnumber = dim.getString("dimnumber");
                    if (dimnumber != null && !dimnumber.isEmpty()) {
                        neededDimNumbers.computeIfAbsent(bmId, k -> new HashSet<>()).add(dimnumber);
                    }
                }
            }

            if (neededDimNumbers.isEmpty()) {
                return;
            }

            // 使用 QueryServiceHelper.query 加载相关 dims.dimension_id（仅加载指标中用到的）
            List<Long> neededBizModelIds = new ArrayList<>(neededDimNumbers.keySet());
            // The query returns flat rows, one per dims entry, so a biz model with three dims
            // gives three rows that share its id.
            DynamicObjectCollection dimRows = QueryServiceHelper.query("epic_bizmodel",
                    "id,dims.dimnumber,dims.dimension_id",
                    new QFilter("id", "in", neededBizModelIds).toArray());

            // 解析行，按需只存储指标引用的 dimnumber
            Map<Long, Map<String, Long>> bizModelDimMap = new HashMap<>(16);
            for (DynamicObject row : dimRows) {
                long bmId = row.getLong("id");
                String dimnumber = row.getString("dims.dimnumber");
                long dimensionId = row.getLong("dims.dimension_id");
                // Rows with a blank number or a zero dimension id are skipped, so those indicator
                // dims keep their current reference.
                if (dimnumber == null || dimnumber.isEmpty() || dimensionId == 0L) {
                    continue;
                }
                Set<String> needed = neededDimNumbers.get(bmId);
                if (needed == null || !needed.contains(dimnumber)) {
                    continue;
                }
                // If one biz model lists the same dim number twice, the later row's dimension id
                // wins.
                bizModelDimMap.computeIfAbsent(bmId, k -> new HashMap<>(16)).put(dimnumber, dimensionId);
            }

            if (bizModelDimMap.isEmpty()) {
                return;
            }

            // 批量更新需要变更的指标维度引用，统一调用 save 避免每个 indicator 触发一次数据库 round-trip
            List<DynamicObject> toSave = new ArrayList<>(indicators.length);
            // The second pass reuses the loaded indicators. Indicators whose biz model resolved no
            // dims are skipped.
            for (DynamicObject indicator : indicators) {
                long bmId = indicator.getLong("datamodel_id");
                Map<String, Long> dimNumberToId = bizModelDimMap.get(bmId);
                if (dimNumberToId == null) {
                    continue;
                }
                boolean changed = false;
                DynamicObjectCollection dimlist = indicator.getDynamicObjectCollection("dimlist");
                for (DynamicObject dim : dimlist) {
                    String dimnumber = dim.getString("dimnumber");
                    Long newDimId = dimNumberToId.get(dimnumber);
                    // Example: the map holds {"org": 101}. An entry with refdim_id 100 is set to
                    // 101 and marked changed; an entry already at 101 stays as it is. Numbers
                    // missing from the map give null and are skipped.
                    if (newDimId != null && newDimId != dim.getLong("refdim_id")) {
                        dim.set("refdim", newDimId);
                        changed = true;
                    }
                }
                if (changed) {
                    toSave.add(indicator);
                }
            }
            if (!toSave.isEmpty()) {
                // Only indicators with at least one changed dim are saved, in one batch.
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            log.error("更新指标维度失败", e);
        }
    }
}

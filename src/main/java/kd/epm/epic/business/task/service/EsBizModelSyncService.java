/*
 * Indexes a model's biz models and their dims into two Elasticsearch indexes. syncToEs ensures
 * both indexes exist and builds one document per biz model from a flat query. It replaces the
 * model's documents in the model index and records the sync status for those biz-model ids. It
 * then loads the same biz models with their dims entries, builds one field document per dim and
 * replaces the model's documents in the field index. Progress is reported at 5, 50 and 100.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.EpicBizModelTypeEnum;
import kd.epm.epic.common.constant.EpicIndexEnum;

/**
 * 指标模型 ES 同步服务
 * <p>将指标模型和字段同步到 Elasticsearch 中。</p>
 */
public class EsBizModelSyncService extends AbstractEsSyncService {

    private static final String INDEX_MODEL = EpicIndexEnum.BIZ_MODEL.getIndexName();
    private static final String INDEX_FIELD = EpicIndexEnum.BIZ_MODEL_FIELD.getIndexName();

    private static final EsBizModelSyncService INSTANCE = new EsBizModelSyncService();

    public static EsBizModelSyncService get() {
        return INSTANCE;
    }

    /**
     * 全量同步指标模型和字段到 ES：创建索引 → 删除旧数据 → 批量写入模型 → 批量写入字段
     */
    public void syncToEs(long modelId, IntConsumer progressCallback) {
        // Both indexes are ensured before any query, so they exist even when the model has no biz
        // models.
        ensureIndex(EpicIndexEnum.BIZ_MODEL.getIndexConfig());
        ensureIndex(EpicIndexEnum.BIZ_MODEL_FIELD.getIndexConfig());
        report(progressCallback, 5);

        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection bizModels = QueryServiceHelper.query("epic_bizmodel",
                "id,number,name,description,semantic,type,enable," +
                        "businessdomain.id,businessdomain.number,businessdomain.name,model.id",
                new QFilter[]{qFilter});

        // With no biz models, the method reports 100 and returns without deleting from or writing
        // to either index.
        if (bizModels == null || bizModels.isEmpty()) {
            report(progressCallback, 100);
            return;
        }

        // 1. 批量同步指标模型主体
        List<Map<String, Object>> modelDocs = new ArrayList<>(bizModels.size());
        for (DynamicObject bm : bizModels) {
            Map<String, Object> doc = new LinkedHashMap<>(16);
            doc.put("id", bm.getString("id"));
            doc.put("number", bm.getString("number"));
            doc.put("name", bm.getString("name"));
            doc.put("description", bm.getString("description"));
            doc.put("semantic", bm.getString("semantic"));
            // The index stores the type's description from EpicBizModelTypeEnum, not the raw code.
            doc.put("type", EpicBizModelTypeEnum.getDesc(bm.getString("type")));
            doc.put("enable", bm.getString("enable"));
            // Stored as a string because the later clean-up deletes by String.valueOf(modelId) on
            // this field.
            doc.put("modelId", bm.getString("model.id"));
            doc.put("businessDomainId", bm.getString("businessdomain.id"));
            doc.put("businessDomainNumber", bm.getString("businessdomain.number"));
            doc.put("businessDomainName", bm.getString("businessdomain.name"));
            modelDocs.add(doc);
        }
        // Old documents for this model are removed before the new batch is written.
        deleteByField(INDEX_MODEL, "modelId", String.valueOf(modelId));
        bulkUpsertInBatches(INDEX_MODEL, modelDocs);
        // Passes the ids of exactly the biz models just indexed.
        updateSyncStatus("t_epic_bizmodel", "epic_bizmodel",
                bizModels.stream().map(bm -> bm.get("id")).collect(Collectors.toList()));
        report(progressCallback, 50);

        // 2. 批量同步指标字段
        DynamicObject[] bizModelObjs = BusinessDataServiceHelper.load("epic_bizmodel",
                "id,dims.id,dims.dimnumber,dims.dimname,dims.ismetric,dims.datatype,dims.views,dims.dimension_id",
                qFilter.toArray(), "id");

        List<Map<String, Object>> fieldDocs = new ArrayList<>();
        for (DynamicObject bizModel : bizModelObjs) {
            String bizModelId = bizModel.getString("id");
            DynamicObjectCollection dims = bizModel.getDynamicObjectCollection("dims");
            if (dims == null || dims.isEmpty()) {
                continue;
            }
            for (DynamicObject dim : dims) {
                String dimId = dim.getString("id");
                // Dims entries without an id are skipped, since the id becomes the document id.
                if (dimId == null || dimId.isEmpty()) {
                    continue;
                }
                Map<String, Object> fieldDoc = new LinkedHashMap<>(16);
                fieldDoc.put("id", dimId);
                fieldDoc.put("number", dim.getString("dimnumber"));
                fieldDoc.put("name", dim.getString("dimname"));
                fieldDoc.put("bizModelId", bizModelId);
                fieldDoc.put("isMetric", dim.getBoolean("ismetric"));
                fieldDoc.put("dataType", dim.getString("datatype"));
                fieldDoc.put("dimensionId", dim.getString("dimension_id"));

                // 维度视图ID列表（逗号分隔）
                DynamicObjectCollection viewEntries = dim.getDynamicObjectCollection("views");
                if (viewEntries != null && !viewEntries.isEmpty()) {
                    List<String> viewIds = new ArrayList<>(viewEntries.size());
                    for (DynamicObject v : viewEntries) {
                        // Example: views 11 and 12 give "11,12"; a dim with no views gets an empty
                        // string, so every field document has the key.
                        String viewId = v.getString("fbasedataid_id");
                        if (viewId != null && !viewId.isEmpty()) {
                            viewIds.add(viewId);
                        }
                    }
                    fieldDoc.put("viewIds", String.join(",", viewIds));
                } else {
                    fieldDoc.put("viewIds", "");
                }

                // 用于全量重建时按模型清理
                fieldDoc.put("modelId", String.valueOf(modelId));
                fieldDocs.add(fieldDoc);
            }
        }
        // Runs even when fieldDocs is empty, so a model whose biz models have no dims ends with no
        // field documents.
        deleteByField(INDEX_FIELD, "modelId", String.valueOf(modelId));
        bulkUpsertInBatches(INDEX_FIELD, fieldDocs);
        report(progressCallback, 100);
    }
}

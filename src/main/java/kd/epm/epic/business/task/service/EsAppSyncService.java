/*
 * Copies an external application's Elasticsearch documents for one model into the local indexes.
 * The application's microservice is asked for its index configs. For each index, the code ensures
 * the index exists, removes documents whose modelId matches, bulk-writes the freshly fetched
 * documents and reports progress. A null or EPIC app type only reports 100.
 */
package kd.epm.epic.business.task.service;

import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 应用 ES 同步服务：通过远程服务调用获取 ES 索引配置和数据，写入 Epic 本地 ES
 */
public class EsAppSyncService extends AbstractEsSyncService {

    private static final EsAppSyncService INSTANCE = new EsAppSyncService();

    public static EsAppSyncService get() {
        return INSTANCE;
    }

    /**
     * 全量同步到 ES：创建索引 → 删除旧数据 → 批量写入
     */
    public void syncToEs(long modelId, AppTypeEnum appType, IntConsumer progressCallback) {
        if (appType == null || appType == AppTypeEnum.EPIC) {
            report(progressCallback, 100);
            return;
        }
        // The same "cm" to "bcm" remapping as in the template sync is applied before both remote
        // calls.
        String mserviceAppId = "cm".equals(appType.getMserivceAppId())
                ? "bcm"
                : appType.getMserivceAppId();

        List<EsIndexConfig> indices = (List<EsIndexConfig>) DispatchServiceHelper.invokeBizService(
                appType.getColudNum(), mserviceAppId, "EpicEsSyncService", "getEsIndices");
        if (indices == null || indices.isEmpty()) {
            report(progressCallback, 100);
            return;
        }

        int total = indices.size();
        for (int i = 0; i < total; i++) {
            EsIndexConfig config = indices.get(i);
            // Old documents are removed by modelId, so each config must declare that field.
            // Throwing stops the loop, and indices handled earlier in the loop have already been
            // rewritten.
            if (!config.hasField("modelId")) {
                throw new IllegalArgumentException(ResManager.loadKDString("ES 索引配置必须包含 modelId 字段", "EsAppSyncService_1", "epm-epic-business"));
            }
            String indexName = config.getIndexName();
            ensureIndex(config);
            // The old documents are deleted before the new ones are fetched, so an empty or null
            // document list leaves this index with nothing for the model.
            deleteByField(indexName, "modelId", String.valueOf(modelId));

            List<Map<String, Object>> docs = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    appType.getColudNum(), mserviceAppId, "EpicEsSyncService",
                    "getDocuments", new Object[]{modelId, indexName});
            if (docs != null && !docs.isEmpty()) {
                bulkUpsertInBatches(indexName, docs);
            }
            // Integer division: with 3 indices the reports are 33, 66 and 100.
            report(progressCallback, (i + 1) * 100 / total);
        }
    }
}

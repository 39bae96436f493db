/*
 * Gives sync services shared helpers for search indexes and sync bookkeeping, with every index
 * call going through the EsIndexService singleton. ensureIndex creates an index from its config
 * when none exists. When the index exists, it sends only the config fields that the index lacks,
 * so it never asks for existing fields to be changed. Documents are written in batches whose size
 * comes from a system parameter and is capped at 10000. After a write, updateSyncStatus marks the
 * source rows as synced and clears the entity cache. report forwards progress to a callback when
 * one is given.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.business.es.EsIndexField;
import kd.epm.epbs.business.es.EsIndexService;
import kd.epm.epbs.business.es.model.AddFieldsRequest;
import kd.epm.epbs.business.es.model.GetIndexFieldsResponse;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epic.common.constant.EPICConstant;

/**
 * ES 同步服务抽象基类，提供通用的 ES 操作能力
 */
public abstract class AbstractEsSyncService {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Upper bound on batch size; getBatchSize never returns more than this.
     */
    private static final int BATCH_SIZE = 10000;

    /**
     * 确保索引存在且字段完整
     * - 索引不存在：创建新索引
     * - 索引已存在：对比字段，自动添加缺失的新字段
     */
    protected void ensureIndex(EsIndexConfig config) {
        boolean exists = EsIndexService.get().indexExists(config.getIndexName());
        if (!Boolean.TRUE.equals(exists)) {
            // 索引不存在，创建新索引
            createIndex(config);
            // A new index gets the full config from createIndex, so the field comparison below is
            // skipped.
            return;
        }

        // 索引已存在，检查并添加缺失的字段
        addMissingFields(config);
    }

    /**
     * 向已存在的索引添加缺失的字段
     */
    private void addMissingFields(EsIndexConfig config) {
        GetIndexFieldsResponse existingFields =
                EsIndexService.get().getIndexFieldsTyped(config.getIndexName());

        // If the field list cannot be read, nothing is added and the method returns quietly
        // instead of failing.
        if (existingFields == null || existingFields.getFields() == null) {
            return;
        }

        // 构建现有字段名集合
        Set<String> existingNames = new HashSet<>(existingFields.getFields().size());
        for (GetIndexFieldsResponse.FieldInfo fi : existingFields.getFields()) {
            existingNames.add(fi.getName());
        }

        // 找出缺失的字段
        List<EsIndexField> missingFields = new ArrayList<>();
        // Matching is by name only, so a configured field whose name already exists with a
        // different type is not treated as missing.
        for (EsIndexField field : config.getFields()) {
            if (!existingNames.contains(field.getName())) {
                missingFields.add(field);
            }
        }

        // Skips the remote call when the index already has every configured field.
        if (missingFields.isEmpty()) {
            return;
        }

        // 添加缺失的字段
        AddFieldsRequest request = new AddFieldsRequest();
        request.setIndexName(config.getIndexName());
        request.setFields(missingFields);
        EsIndexService.get().addFields(request);

        log.info("索引[{}]追加 {} 个新字段: {}",
                config.getIndexName(),
                missingFields.size(),
                missingFields.stream().map(EsIndexField::getName).collect(Collectors.joining(", ")));
    }

    /**
     * 删除已存在的索引
     */
    protected void deleteIndexIfExists(String indexName) {
        EsIndexService.get().deleteIndex(indexName);
    }

    /**
     * 创建索引
     */
    protected void createIndex(EsIndexConfig config) {
        EsIndexService.get().createIndex(config);
    }

    /**
     * 批量写入 ES
     */
    protected void bulkUpsertInBatches(String indexName, List<Map<String, Object>> documents) {
        // Each batch holds at most getBatchSize() documents. For example, 23000 documents with a
        // batch size of 5000 become five calls, and the last call carries 3000.
        BatchProcessHelper.batchConsume(documents, getBatchSize(),
                batch -> EsIndexService.get().bulkUpsertDocuments(indexName, batch));
    }

    /**
     * 按字段删除 ES 文档
     *
     * @param indexName  索引/实体名称
     * @param fieldName  过滤字段名
     * @param fieldValue 过滤字段值
     */
    protected void deleteByField(String indexName, String fieldName, String fieldValue) {
        // The single value is wrapped in a one-element list for the service call.
        EsIndexService.get().deleteByField(indexName, fieldName, Collections.singletonList(fieldValue));
    }

    /**
     * 更新同步状态
     *
     * @param tableName 要更新的表名
     * @param entityName 要更新的实体名称
     * @param ids    要更新同步状态的记录ID列表
     */
    protected void updateSyncStatus(String tableName, String entityName, List<Object> ids) {
        // Null or empty ids return early, so no statement with an empty IN list is built.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Date now = TimeServiceHelper.now();
        SqlBuilder sql = new SqlBuilder();
        // Sets status '1' and the current server time as a bound parameter on every row whose fid
        // is in ids.
        sql.append("update " + tableName + " set fsyncstatus = '1', fsynctime = ? where ", now)
                .appendIn("fid", ids);
        DB.execute(EPICConstant.ROUTE, sql);
        // Clears the cache after the update so that later reads of entityName see the new sync
        // status.
        DynamicObjectUtils.clearEntityCache(entityName);
    }


    /**
     * 报告进度
     */
    protected static void report(IntConsumer progressCallback, int progress) {
        if (progressCallback != null) {
            progressCallback.accept(progress);
        }
    }


    public static int getBatchSize() {
        // Reads the bulk limit parameter. A zero or negative value falls back to 5000, and
        // anything above 10000 is cut down, so a setting of 20000 yields 10000.
        int batchSize = LongUtil.toLong(
                EpicParamEnumHelper.getValue(
                EpicParamEnum.EPIC_PARAMS.getNumber(),
                EpicParamEnum.VECTOR_BULK_LIMIT.getNumber())).intValue();
        if (batchSize <= 0) {
            batchSize = 5000;
        }
        return Math.min(batchSize, BATCH_SIZE); // 批量上限10000
    }
}

/*
 * Copies one model's epic_member rows into a per-model search index named by the member prefix
 * plus the model id. syncToEs picks a full or an incremental run. With no since-time or no
 * existing index, it drops and recreates the index and pages through every member. Otherwise it
 * writes only rows whose syncdatatime is at or after the since-time, then prunes orphans on a
 * pooled thread. Each page is turned into documents, upserted and passed to updateSyncStatus
 * before the next page is read.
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

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.es.EsIndexConfig;
import kd.epm.epbs.business.es.EsIndexService;
import kd.epm.epbs.business.es.model.FieldQueryRequest;
import kd.epm.epbs.business.es.model.FieldQueryResponse;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;
import kd.epm.epic.common.constant.EpicIndexEnum;

/**
 * 维度成员 ES 同步服务 其中 ES 索引名为成员索引前缀加体系id
 *
 */
public class EsDimensionMemberSyncService extends AbstractEsSyncService {

	private static final String INDEX_MEMBER_PREFIX = EpicIndexEnum.MEMBER_PREFIX.getIndexName();
	private static final EsDimensionMemberSyncService INSTANCE = new EsDimensionMemberSyncService();

	public static EsDimensionMemberSyncService get() {
		return INSTANCE;
	}

	public void syncToEs(long modelId, Date sinceTime, IntConsumer progressCallback) {

		report(progressCallback, 10);

		String indexName = INDEX_MEMBER_PREFIX + modelId;
		EsIndexConfig esIndexConfig = EpicIndexEnum.MEMBER_PREFIX.getIndexConfig().withIndexName(indexName);

		boolean exists = EsIndexService.get().indexExists(esIndexConfig.getIndexName());
		log.info("syncToEs 索引[{}] sinceTime[{}] exists[{}]", indexName, sinceTime, exists);

		// An incremental run needs both a since-time and an existing index. If either is missing,
		// the index is rebuilt, so nothing from an earlier index survives.
		if (sinceTime == null || !exists) {
			// 删除ES索引，重建并全量同步
			deleteIndexIfExists(indexName);
			createIndex(esIndexConfig);
			syncMembersForModel(indexName, modelId, null, progressCallback);
		} else {
			ensureIndex(esIndexConfig);
			syncMembersForModel(indexName, modelId, sinceTime, progressCallback);
			// Orphan pruning runs asynchronously after the upserts, so syncToEs reports 100
			// without waiting for it. The full path skips pruning because the recreated index
			// holds only current rows.
			EpbsThreadPools.commonExecute(() -> deleteRemovedMembersFromEs(indexName, modelId));
		}

		report(progressCallback, 100);
	}

	/**
	 * 同步指定体系下过滤条件内的成员记录到ES index
	 */
	private void syncMembersForModel(String indexName, long modelId, Date esSinceTime,
			IntConsumer progressCallback) {

		QFilter[] filters = esSinceTime == null ?
				// 全量
				new QFilter[] { new QFilter("model", QCP.equals, modelId) }
				// 增量
				: new QFilter[] { new QFilter("model", QCP.equals, modelId),
						new QFilter("syncdatatime", QCP.large_equals, esSinceTime) };
		int page = 0;
		int pageSize = getBatchSize();
		DynamicObjectCollection members;
		// 分页查询
		do {
			// Rows are ordered by id so that pages neither overlap nor skip rows. Because of
			// page++, page already points at the next page once the query returns.
			members = QueryByPageServiceHelper.queryByPage("epic_member",
					"id,number,name,simplename,description,semantic,dimension,view,level,parent,isleaf", filters, "id",
					page++, pageSize);
			// A short page ends the loop. When the row count is an exact multiple of pageSize, one
			// extra query returns empty and this break stops it.
			if (members.isEmpty()) {
				break;
			}

			// 逐条构建 ES 文档
			List<Map<String, Object>> documents = new ArrayList<>(members.size());
			for (DynamicObject member : members) {
				documents.add(EpicMemberSyncService.toEsDocument(member));
			}

			// 复用父类：分批写入 ES，再更新同步状态
			bulkUpsertInBatches(indexName, documents);

			List<Object> batchIds = members.stream().map(m -> m.get("id")).collect(Collectors.toList());
			updateSyncStatus("t_epic_member", "epic_member", batchIds);

			if (progressCallback != null) {
				// page counts the pages done, so progress climbs 25, 40, 55, 70, 85 and then stays
				// capped at 90 from the sixth page on.
				progressCallback.accept(Math.min(10 + page * 15, 90));
			}
		} while (members.size() >= pageSize);
	}

	/**
	 * 删除在ES存在但数据库已删除的数据
	 *
	 * @param indexName es索引名
	 * @param modelId   体系id
	 */
	public void deleteRemovedMembersFromEs(String indexName, long modelId) {
		// 1. 查询数据库中的所有成员id
		Set<String> localIds = new HashSet<>();
		// Every member id of the model is held in memory as a string, matching the string form of
		// the ES id it is compared with.
		try (DataSet ds = QueryServiceHelper.queryDataSet("deleteRemovedMembers", "epic_member",
				"id", new QFilter[] { new QFilter("model", QCP.equals, modelId) }, null)) {
			while (ds.hasNext()) {
				localIds.add(ds.next().getString("id"));
			}
		}

		// 2. FieldQueryRequest分页读取ES中的所有文档id
		Set<String> idsToDelete = new HashSet<>();
		int esPage = 1;
		int esPageSize = 10000;
		FieldQueryResponse response;
		// Database pages above start at zero, but ES pages here start at one. totalPages is read
		// from the latest response, and a null or empty page stops the loop early.
		do {
			FieldQueryRequest request = new FieldQueryRequest();
			request.setIndexName(indexName);
			request.setSelectFields(Collections.singletonList("id"));
			request.setPageIndex(esPage++);
			request.setPageSize(esPageSize);

			response = EsIndexService.get().queryFields(request);
			List<Map<String, Object>> records = response.getRecords();
			if (records == null || records.isEmpty()) {
				break;
			}

			for (Map<String, Object> record : records) {
				String esId = String.valueOf(record.get("id"));
				// Ids are only collected here. Deletes wait until every page has been read, so the
				// pages being walked stay unchanged.
				if (!localIds.contains(esId)) {
					idsToDelete.add(esId);
				}
			}
		} while (esPage <= response.getTotalPages());

		// 3. 分批删除ES中数据库已不存在的文档
		if (!idsToDelete.isEmpty()) {
			List<String> deleteList = new ArrayList<>(idsToDelete);
			BatchProcessHelper.batchConsume(deleteList, getBatchSize(),
					ids -> EsIndexService.get().deleteDocuments(indexName, ids));
			log.info("deleteRemovedMembersFromEs 体系[{}] 索引[{}] 删除孤立文档 {} 条", modelId, indexName, deleteList.size());
		}
	}

}

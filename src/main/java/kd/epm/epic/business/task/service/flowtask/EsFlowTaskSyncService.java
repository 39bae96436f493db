/*
 * Copies enabled rows of epic_flow_task into the same flow search index that operations use, with
 * documents tagged nodeType "task". Full, single and batch syncs each call ensureIndex and then
 * query rows with isenable = true. They map each row through buildEsDocument and send the list to
 * bulkUpsertInBatches. The delete methods match the string id field.
 */
package kd.epm.epic.business.task.service.flowtask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.es.EsIndexService;
import kd.epm.epic.business.task.service.AbstractEsSyncService;
import kd.epm.epic.common.constant.EpicIndexEnum;

public class EsFlowTaskSyncService extends AbstractEsSyncService {
	
	/**
	 * EsFlowOperationSyncService also writes to this index name, so nodeType is the only field
	 * that separates tasks from operations.
	 */
	private static final String INDEX_EPIC_FLOW = EpicIndexEnum.FLOW.getIndexName();
	private static final EsFlowTaskSyncService INSTANCE = new EsFlowTaskSyncService();
	
	public static EsFlowTaskSyncService get() {
		return INSTANCE;
	}
	
	/**
	 * All "task" documents are removed before the empty check, so an empty result clears tasks
	 * from the index. For example, five enabled rows lead to one delete and then an upsert of five
	 * maps.
	 */
	public void syncAllToEs() {
		// 确保索引存在
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询所有有效数据
		QFilter qFilter = new QFilter("isenable", "=", true);
		// 2. 查询所有任务数据
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type,model";
		DynamicObjectCollection tasks =
				QueryServiceHelper.query("epic_flow_task", selectProperties, qFilter.toArray());
		deleteByField(INDEX_EPIC_FLOW, "nodeType", "task");
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		// 3. 产出文档
		List<Map<String, Object>> documents = new ArrayList<>(tasks.size());
		for (DynamicObject task : tasks) {
			documents.add(buildEsDocument(task));
		}
		// 4. 批量入库
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * A missing or disabled row returns early, so an earlier document for that id is left as it
	 * was.
	 */
	public void syncSingleToEs(long bizId) {
		// 0. 确保索引存在
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询数据
		QFilter qFilter = new QFilter("id", "=", bizId).and("isenable", "=", true);
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type,model";
		DynamicObject task =
				QueryServiceHelper.queryOne("epic_flow_task", selectProperties, qFilter.toArray());
		if (task == null) {
			return;
		}
		List<Map<String, Object>> documents = new ArrayList<>(10);
		documents.add(buildEsDocument(task));
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * Only rows that exist and are enabled are upserted, and documents for the other ids are left
	 * untouched.
	 */
	public void syncBatchToEs(Set<Long> ids) {
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询数据
		QFilter qFilter = new QFilter("id", "in", ids).and("isenable", "=", true);
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type,model";
		DynamicObjectCollection tasks =
				QueryServiceHelper.query("epic_flow_task", selectProperties, qFilter.toArray());
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		List<Map<String, Object>> documents = new ArrayList<>(10);
		for (DynamicObject task : tasks) {
			documents.add(buildEsDocument(task));
		}
		// 3. 批量入库
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * The stored id is a string, so the long is converted, and 42 is matched as "42".
	 */
	public void deleteDataFromEs(long bizId) {
		deleteByField(INDEX_EPIC_FLOW, "id", String.valueOf(bizId));
	}
	
	/**
	 * ids must not be null, because ids.size() is called first.
	 */
	public void batchDeleteDataFromEs(Set<Long> ids) {
		// 2. 构建删除条件
		List<String> idList = new ArrayList<>(ids.size());
		for (Long id : ids) {
			idList.add(String.valueOf(id));
		}
		
		// 3. 执行删除
		EsIndexService.get().deleteByField(INDEX_EPIC_FLOW, "id", idList);
	}
	
	/**
	 * Keys keep a fixed insertion order, every value is a string, and modelId is always "0".
	 */
	public Map<String, Object> buildEsDocument(DynamicObject task) {
		Map<String, Object> doc = new LinkedHashMap<>(16);
		doc.put("id", task.getString("id"));
		doc.put("number", task.getString("number"));
		doc.put("name", task.getString("name"));
		doc.put("vector", task.getString("vector"));
		doc.put("description", task.getString("description"));
		doc.put("type", task.getString("type"));
		doc.put("nodeType", "task");     // 统一暂时用类型区分
		doc.put("app", task.getString("appid"));
		doc.put("bizApp", task.getString("bizapp"));
		doc.put("modelId", "0");
		
		return doc;
	}
}

/*
 * Copies enabled rows of epic_flow_operation into the shared flow search index as documents tagged
 * nodeType "api". Each sync method first calls ensureIndex, then queries rows with isenable =
 * true. It turns each row into a map through buildEsDocument and passes the list to
 * bulkUpsertInBatches. The delete methods match documents by their id in string form.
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

public class EsFlowOperationSyncService extends AbstractEsSyncService {
	
	/**
	 * EsFlowTaskSyncService writes to this same index, so operation and task documents are told
	 * apart only by nodeType.
	 */
	private static final String INDEX_EPIC_FLOW = EpicIndexEnum.FLOW.getIndexName();
	private static final EsFlowOperationSyncService INSTANCE = new EsFlowOperationSyncService();
	
	public static EsFlowOperationSyncService get() {
		return INSTANCE;
	}
	
	/**
	 * The delete of all "api" documents runs before the empty check, so when no rows are enabled
	 * the index is left with no api documents. For example, three enabled rows lead to one delete
	 * and then an upsert of three maps.
	 */
	public void syncAllToEs() {
		// 确保索引存在
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询所有有效数据
		QFilter qFilter = new QFilter("isenable", "=", true);
		// 2. 查询所有api数据
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type";
		DynamicObjectCollection operations = QueryServiceHelper.query("epic_flow_operation", selectProperties, qFilter.toArray());
		deleteByField(INDEX_EPIC_FLOW, "nodeType", "api");
		if (operations == null || operations.isEmpty()) {
			return;
		}
		// 3. 产出文档
		List<Map<String, Object>> documents = new ArrayList<>(operations.size());
		for (DynamicObject operation : operations) {
			documents.add(buildEsDocument(operation));
		}
		// 4. 批量入库
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * If the row is missing or disabled, this returns without touching the index, so a document
	 * already stored for that id stays.
	 */
	public void syncSingleToEs(long bizId) {
		// 0. 确保索引存在
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询数据
		QFilter qFilter = new QFilter("id", "=", bizId).and("isenable", "=", true);
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type";
		DynamicObject operation = QueryServiceHelper.queryOne("epic_flow_operation", selectProperties, qFilter.toArray());
		if (operation == null) {
			return;
		}
		List<Map<String, Object>> documents = new ArrayList<>(10);
		documents.add(buildEsDocument(operation));
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * Ids that are absent or disabled are neither written nor removed.
	 */
	public void syncBatchToEs(Set<Long> ids) {
		ensureIndex(EpicIndexEnum.FLOW.getIndexConfig());
		// 1. 查询数据
		QFilter qFilter = new QFilter("id", "in", ids).and("isenable", "=", true);
		final String selectProperties = "id,number,name,vector,description,appid,bizapp,type";
		DynamicObjectCollection operations = QueryServiceHelper.query("epic_flow_operation", selectProperties, qFilter.toArray());
		if (operations == null || operations.isEmpty()) {
			return;
		}
		List<Map<String, Object>> documents = new ArrayList<>(10);
		for (DynamicObject operation : operations) {
			documents.add(buildEsDocument(operation));
		}
		// 3. 批量入库
		bulkUpsertInBatches(INDEX_EPIC_FLOW, documents);
	}
	
	/**
	 * The id is matched in the string form that buildEsDocument stores, so 1001 becomes "1001".
	 */
	public void deleteDataFromEs(long bizId) {
		deleteByField(INDEX_EPIC_FLOW, "id", String.valueOf(bizId));
	}
	
	/**
	 * ids must not be null, because its size is read first.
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
	 * Every value is a string, appid and bizapp are renamed to app and bizApp, and modelId is
	 * always "0".
	 */
	public Map<String, Object> buildEsDocument(DynamicObject operation) {
		Map<String, Object> doc = new LinkedHashMap<>(16);
		doc.put("id", operation.getString("id"));
		doc.put("number", operation.getString("number"));
		doc.put("name", operation.getString("name"));
		doc.put("vector", operation.getString("vector"));
		doc.put("description", operation.getString("description"));
		doc.put("type", operation.getString("type"));
		doc.put("nodeType", "api");     // 统一暂时用类型区分
		doc.put("app", operation.getString("appid"));
		doc.put("bizApp", operation.getString("bizapp"));
		doc.put("modelId", "0");
		
		return doc;
	}
}

/*
 * Writes one document for a single epbs_model row into the model index. The show number goes in as
 * number, the row's own number as cube and srcappnum as app. It neither deletes old documents nor
 * calls updateSyncStatus.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.common.constant.EpicIndexEnum;

public class EsModelSyncService extends AbstractEsSyncService {

	private static final String INDEX_MODEL_SYSTEM = EpicIndexEnum.MODEL.getIndexName();

	private static final EsModelSyncService INSTANCE = new EsModelSyncService();

	public static EsModelSyncService get() {
		return INSTANCE;
	}

	public void syncToEs(long modelId, IntConsumer progressCallback) {
		// 确保索引存在
		ensureIndex(EpicIndexEnum.MODEL.getIndexConfig());

		report(progressCallback, 10);

		// 查询单个体系信息
		QFilter qFilter = new QFilter("id", QCP.equals, modelId);
		// The alias "number as cube" is why the row's number is read back under the key cube
		// below.
		DynamicObject model = QueryServiceHelper.queryOne("epbs_model",
				"id,number as cube,shownumber,name,srcappnum", new QFilter[] { qFilter });

		report(progressCallback, 50);

		// 构建 ES document
		List<Map<String, Object>> documents = new ArrayList<>(1);
		Map<String, Object> doc = new LinkedHashMap<>(8);
		doc.put("id", model.getString("id"));
		// 展示用的编码
		doc.put("number", model.getString("shownumber"));
		doc.put("name", model.getString("name"));
		// 创建来源
		doc.put("app", model.getString("srcappnum"));
		// 业务编码
		doc.put("cube", model.getString("cube"));
		documents.add(doc);

		// The list holds a single document, so only this model's entry is written.
		bulkUpsertInBatches(INDEX_MODEL_SYSTEM, documents);

		report(progressCallback, 100);
	}

}

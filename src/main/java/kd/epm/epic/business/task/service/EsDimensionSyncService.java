/*
 * Rebuilds one model's dimension documents in the shared dimension index. It queries the model's
 * epic_dimension rows and maps each to a document. It then deletes the model's existing documents
 * by modelId, upserts the new set and marks the rows synced. Because the delete covers the whole
 * model, dimensions removed from the database also disappear from the index.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epic.common.constant.EpicIndexEnum;

public class EsDimensionSyncService extends AbstractEsSyncService {

	private static final String INDEX_DIMENSION = EpicIndexEnum.DIMENSION.getIndexName();

	private static final EsDimensionSyncService INSTANCE = new EsDimensionSyncService();

	public static EsDimensionSyncService get() {
		return INSTANCE;
	}

	public void syncToEs(long modelId, IntConsumer progressCallback) {

		// 确保索引存在
		ensureIndex(EpicIndexEnum.DIMENSION.getIndexConfig());

		report(progressCallback, 10);

		// 查询体系下的维度
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		DynamicObjectCollection dimensions = QueryServiceHelper.query("epic_dimension",
				"id,number,name,description,semantic,dimtype.type,model.id,model.srcappnum", new QFilter[] { qFilter });

		// With no dimensions the method returns before the delete step, leaving the index as it
		// was.
		if (dimensions == null || dimensions.isEmpty()) {
			report(progressCallback, 100);
			return;
		}

		// 逐个构建 ES document
		List<Map<String, Object>> documents = new ArrayList<>(dimensions.size());
		int total = dimensions.size();
		int i = 0;
		for (DynamicObject dim : dimensions) {
			Map<String, Object> doc = new LinkedHashMap<>(16);
			doc.put("id", dim.getString("id"));
			doc.put("number", dim.getString("number"));
			doc.put("name", dim.getString("name"));
			doc.put("description", dim.getString("description"));
			doc.put("semantic", dim.getString("semantic"));
			// 维度类型
			doc.put("dimType", dim.getString("dimtype.type"));
			// 创建来源，为空时视为EPIC
			String srcAppNum = dim.getString("model.srcappnum");
			doc.put("app", StringUtils.isEmpty(srcAppNum) ? AppTypeEnum.EPIC.getAppNum() : srcAppNum);
			doc.put("modelId", dim.getString("model.id"));
			documents.add(doc);

			// Progress moves from 10 toward 80 in proportion to rows built; with four rows it
			// reports 27, 45, 62 and 80. A single row, or a null callback, gets no per-row report.
			if (progressCallback != null && total > 1) {
				int percent = 10 + (i + 1) * 70 / total;
				progressCallback.accept(percent);
				i++;
			}
		}

		// 先删除该体系在es中数据，再全量写入
		deleteByField(INDEX_DIMENSION, "modelId", String.valueOf(modelId));
		bulkUpsertInBatches(INDEX_DIMENSION, documents);
		report(progressCallback, 90);

		// 更新同步状态
		List<Object> dimIds = dimensions.stream()
				.map(dim -> dim.get("id"))
				.collect(Collectors.toList());
		updateSyncStatus("t_epic_dimension", "epic_dimension", dimIds);

		report(progressCallback, 100);
	}

}

/*
 * Rebuilds one model's template documents in the shared template index. It reads
 * epic_template_member rows with their catalog fields and deletes the model's existing documents
 * by modelId. It then upserts one document per row and marks both the template rows and their
 * distinct catalogs synced. Each document carries its catalog's id, number, name and instruction.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.common.constant.EpicIndexEnum;

public class EsTemplateSyncService extends AbstractEsSyncService {

	private static final String INDEX_TEMPLATE = EpicIndexEnum.TEMPLATE.getIndexName();

	private static final EsTemplateSyncService INSTANCE = new EsTemplateSyncService();

	public static EsTemplateSyncService get() {
		return INSTANCE;
	}

	public void syncToEs(long modelId, IntConsumer progressCallback) {

		// 确保索引存在
		ensureIndex(EpicIndexEnum.TEMPLATE.getIndexConfig());

		report(progressCallback, 10);

		// 查询体系下的模板
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		DynamicObjectCollection templates = QueryServiceHelper.query("epic_template_member",
				"id,number,name,sequence,model.id,model.srcappnum,templatecatalog.id,templatecatalog.number,"
						+ "templatecatalog.name,templatecatalog.instruction",
				new QFilter[] { qFilter });

		// 先删除该体系在es中数据，再全量写入
		deleteByField(INDEX_TEMPLATE, "modelId", String.valueOf(modelId));
		// The delete runs before this check, so a model with no templates ends up with no
		// documents in the index.
		if (templates == null || templates.isEmpty()) {
			report(progressCallback, 100);
			return;
		}

		// 逐个构建 ES document
		List<Map<String, Object>> documents = new ArrayList<>(templates.size());
		int total = templates.size();
		int i = 0;
		for (DynamicObject tpl : templates) {
			Map<String, Object> doc = new LinkedHashMap<>(16);
			doc.put("id", tpl.getString("id"));
			doc.put("number", tpl.getString("number"));
			doc.put("name", tpl.getString("name"));
			// 创建来源
			doc.put("app", tpl.getString("model.srcappnum"));
			doc.put("modelId", tpl.getString("model.id"));
			doc.put("templateCatalogId", tpl.getString("templatecatalog.id"));
			doc.put("templateCatalogNumber", tpl.getString("templatecatalog.number"));
			doc.put("templateCatalogName", tpl.getString("templatecatalog.name"));
			doc.put("instruction", tpl.getString("templatecatalog.instruction"));
			documents.add(doc);

			// This uses the same scale as the dimension sync, from 10 toward 80 by rows built. A
			// single row gets no per-row report.
			if (progressCallback != null && total > 1) {
				int percent = 10 + (i + 1) * 70 / total;
				progressCallback.accept(percent);
				i++;
			}
		}

		// Upserts happen only after the delete, so the index lacks this model's templates until
		// this write finishes.
		bulkUpsertInBatches(INDEX_TEMPLATE, documents);

		report(progressCallback, 90);

		// 更新同步状态
		List<Object> templateMemIds = templates.stream()
				.map(tpl -> tpl.get("id"))
				.collect(Collectors.toList());
		updateSyncStatus("t_epic_template_mem", "epic_template_member", templateMemIds);

		// Several templates can share a catalog, so the ids are deduplicated. Templates without a
		// catalog are dropped by the null filter.
		List<Object> catalogIds = templates.stream()
				.map(tpl -> tpl.get("templatecatalog.id"))
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		updateSyncStatus("t_epic_templatecatalog", "epic_templatecatalog", catalogIds);

		report(progressCallback, 100);
	}

}

/*
 * Upserts epic_indicator rows into the indicator index and marks them synced. A null id list
 * selects every indicator; otherwise only the listed ids are read. No delete step runs, so
 * documents for indicators the query does not return stay in the index.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.common.constant.EpicIndexEnum;

public class EsIndicatorSyncService extends AbstractEsSyncService {

	private static final String INDEX_INDICATOR = EpicIndexEnum.INDICATOR.getIndexName();

	private static final EsIndicatorSyncService INSTANCE = new EsIndicatorSyncService();

	public static EsIndicatorSyncService get() {
		return INSTANCE;
	}

	/**
	 * 同步指标数据到ES 指标索引
	 */
	public void syncToEs(List<Long> ids, IntConsumer progressCallback) {
		// Any exception is logged and thrown on to the caller.
		try {
			ensureIndex(EpicIndexEnum.INDICATOR.getIndexConfig());

			// 获取指标基础信息
			QFilter qFilter = ids != null ? new QFilter("id", QCP.in, ids) : null;
			DynamicObjectCollection indicators = QueryServiceHelper.query("epic_indicator",
					"id,number,name,alias,description", qFilter == null ? null : new QFilter[] { qFilter });

			// A query that matches nothing still counts as finished: 100 is reported, and no write
			// or status update happens.
			if (indicators.isEmpty()) {
				if (progressCallback != null) {
					progressCallback.accept(100);
				}
				return;
			}

			// 构建 ES 文档
			List<Map<String, Object>> documents = new ArrayList<>(indicators.size());
			for (DynamicObject indicator : indicators) {
				Map<String, Object> doc = new LinkedHashMap<>(8);
				doc.put("id", indicator.getString("id"));
				doc.put("number", indicator.getString("number"));
				doc.put("name", indicator.getString("name"));
				// 别名为逗号拼接的字符串，拆分为列表
				String aliasStr = indicator.getString("alias");
				// The alias column holds comma-joined text, so " a, b,,c " becomes ["a", "b",
				// "c"]. Null or empty text becomes an empty list, so the field is a list in both
				// branches.
				if (StringUtils.isNotEmpty(aliasStr)) {
					List<String> aliasList = Arrays.stream(aliasStr.split(","))
							.map(String::trim)
							.filter(s -> !s.isEmpty())
							.collect(Collectors.toList());
					doc.put("alias", aliasList);
				} else {
					doc.put("alias", Collections.emptyList());
				}
				doc.put("description", indicator.getString("description"));
				documents.add(doc);
			}

			// 分批写入ES
			bulkUpsertInBatches(INDEX_INDICATOR, documents);

			// 更新同步状态
			List<Object> queriedIds = indicators.stream().map(i -> i.get("id")).collect(Collectors.toList());

			updateSyncStatus("t_epic_indicator", "epic_indicator", queriedIds);

		} catch (Exception e) {
			log.error("syncIndicatorToEs 异常", e);
			// Rethrowing skips the final report of 100, so the caller's progress stays at whatever
			// was last reported.
			throw e;
		}
		if (progressCallback != null) {
			progressCallback.accept(100);
		}
	}

}

/*
 * Fills intervention cards in place before they reach the client. Both public methods look at the
 * first element of the given array, go into its content.items and rewrite each item's list: the
 * metrics method replaces it with every indicator found, the dimension method adds up to one page
 * of members to each dimension entry, skipping numbers already listed. Any exception is logged and
 * swallowed, so the array may be left partly changed and the caller gets no error.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epic.business.dimension.EpicMemberServiceHelper;
import kd.epm.epic.business.dimension.api.EpicMemberBean;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;

/**
 * 干预数据增强工具类
 * 用于动态插入指标和增强维度的干预数据
 *
 * <p>主要功能：
 * 1. 增强指标干预数据 - 从元数据获取所有指标列表
 * 2. 增强维度干预数据 - 根据维度ID获取成员列表
 *
 */
public class InterventionEnhancer {


    private static final Log log = LogFactory.getLog(InterventionEnhancer.class);

    /**
     * 增强指标干预数据
     * 从元数据获取所有指标列表，动态插入到干预数据的items数组中
     *
     * @param interventionData 干预数据数组（原地修改）
     */
    public static void enhanceMetricsIntervention(JSONArray interventionData) {
        try {
            // 从元数据获取所有指标列表
            List<Map<String, Object>> allIndicators = IndicatorServiceHelper.get().findAll();
            log.info("enhanceMetricsIntervention getAllIndicators,allIndicators:" + allIndicators);
            // 必要的空值检查链
            JSONObject interventionObj = interventionData.getJSONObject(0);
            // An empty array makes getJSONObject(0) throw rather than return null; that case ends
            // in the catch below.
            if (interventionObj == null) return;
            
            JSONObject contentObj = interventionObj.getJSONObject("content");
            if (contentObj == null) return;
            
            JSONArray itemsArr = contentObj.getJSONArray("items");
            if (itemsArr == null || itemsArr.isEmpty()) return;
            
            // 为每个 item 的 list 字段插入指标列表
            for (Object item : itemsArr) {
                if (item instanceof JSONObject) {
                    JSONObject itemObj = (JSONObject) item;
                    // Replaces any existing list rather than merging, and builds a separate array
                    // for each item so no two items share one list.
                    itemObj.put("list", buildIndicatorListArray(allIndicators));
                }
            }
            
            // Stores the edited object back at index 0 of the caller's array.
            interventionData.set(0, interventionObj);
            
        } catch (Exception e) {
            log.error("增强指标interventionData数据失败", e);
        }
    }



    /**
     * 构建指标列表JSONArray
     */
    private static JSONArray buildIndicatorListArray(List<Map<String, Object>> indicators) {
        JSONArray listArr = new JSONArray();
        // A null list throws here and is logged by the caller's catch. Example: {number: "N1",
        // name: "Sales"} becomes {id: "N1", serialNumber: "N1", name: "Sales"}.
        for (Map<String, Object> indicator : indicators) {
            JSONObject indicatorJson = new JSONObject();
            indicatorJson.put("id", indicator.get("number"));
            indicatorJson.put("serialNumber", indicator.get("number"));
            indicatorJson.put("name", indicator.get("name"));
            listArr.add(indicatorJson);
        }
        return listArr;
    }

    /**
     * 增强维度干预数据
     * 根据每个维度ID获取对应的成员，去重后追加到list字段中
     *
     * @param interventionData 干预数据数组（原地修改）
     */
    public static void enhanceDimensionIntervention(JSONArray interventionData) {
        try {
            // Expects items[].list[] of dimension entries, each with a numeric id and an optional
            // list of members.
            JSONObject interventionObj = interventionData.getJSONObject(0);
            if (interventionObj == null) return;

            JSONObject contentObj = interventionObj.getJSONObject("content");
            if (contentObj == null) return;

            JSONArray itemsArr = contentObj.getJSONArray("items");
            if (itemsArr == null || itemsArr.isEmpty()) return;

            for (Object item : itemsArr) {
                if (!(item instanceof JSONObject)) continue;
                JSONObject metricItem = (JSONObject) item;

                JSONArray dimListArr = metricItem.getJSONArray("list");
                if (dimListArr == null || dimListArr.isEmpty()) continue;

                for (Object dimObj : dimListArr) {
                    if (!(dimObj instanceof JSONObject)) continue;
                    JSONObject dimItem = (JSONObject) dimObj;

                    // 获取维度ID
                    Long dimensionId = dimItem.getLong("id");
                    // An entry without an id is skipped, but an id that cannot be read as a number
                    // throws and stops the rest of the work.
                    if (dimensionId == null) continue;

                    // 收集已有成员编码，用于去重
                    JSONArray existingList = dimItem.getJSONArray("list");
                    // Existing serialNumbers seed the set, and set.add also drops repeats within
                    // the fetched page. Example: existing {A} with fetched A, B, B adds B once.
                    Set<String> existingNumbers = new HashSet<>();
                    if (existingList != null) {
                        for (Object existingItem : existingList) {
                            if (existingItem instanceof JSONObject) {
                                String serialNumber = ((JSONObject) existingItem).getString("serialNumber");
                                if (serialNumber != null) {
                                    existingNumbers.add(serialNumber);
                                }
                            }
                        }
                    } else {
                        existingList = new JSONArray();
                    }

                    // 获取该维度的成员（首页，最多100个）
                    int page = 0;
                    int pageSize = 100; // 每页大小
                    // Only page 0 with 100 members is read, so members past the first 100 are
                    // never added.
                    List<EpicMemberBean> members = EpicMemberServiceHelper.get().find(dimensionId, page, pageSize);
                    log.info("enhanceDimensionIntervention getMembers,dimensionId:" + dimensionId + ",members:" + members);
                    for (EpicMemberBean member : members) {
                        String memberNumber = member.getNumber();
                        if (memberNumber != null && existingNumbers.add(memberNumber)) {
                            JSONObject memberJson = new JSONObject();
                            memberJson.put("id", memberNumber);
                            memberJson.put("serialNumber", memberNumber);
                            memberJson.put("name", member.getName());
                            existingList.add(memberJson);
                        }
                    }

                    // Needed when the entry had no list, since the new array exists only in this
                    // method until it is put back.
                    dimItem.put("list", existingList);
                }
            }

            interventionData.set(0, interventionObj);

        } catch (Exception e) {
            log.error("增强维度interventionData数据失败", e);
        }
    }
}

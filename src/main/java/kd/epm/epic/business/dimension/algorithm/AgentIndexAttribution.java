/*
 * Ranks dimensions, and the members inside them, by how much each explains the change of an
 * indicator between a base period and a comparison period. analysisRootCause first runs
 * dimensionAnalysis, which passes each dimension's member [base, current] pairs to one shared
 * AttributionAlgorithm, tags the kept members with their dimension, and then scores influence over
 * the combined list. calculateDimensionInfluence then folds those member scores into one score per
 * dimension number. Influence must already be set on the members before that fold, so the two
 * steps must run in this order.
 */
package kd.epm.epic.business.dimension.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epic.common.diagnosis.utils.NumberUtils;

public class AgentIndexAttribution {

    public static AgentIndexAttributionResult analysisRootCause(Map<String, DimensionAttributionData> attributionDataMap) {
        // 维度详情分析
        List<DimensionDetailResult> totalDetailInfluences = dimensionAnalysis(attributionDataMap);
        // 计算维度影响度
        List<DimensionInfluence> dimensionInfluences = calculateDimensionInfluence(totalDetailInfluences);
        // 排序
        dimensionInfluences.sort((a, b) -> {
            int result = Float.compare(b.getInfluence(), a.getInfluence()); // 先按 influence 降序
            if (result == 0) {
                return Float.compare(b.getSurprise(), a.getSurprise()); // 如果 influence 相等，再按 surprise 降序
            }
            return result;
        });
        // The constructor derives the status from the detail list. If every member in every
        // dimension falls under the diff-rate threshold, the list is empty and the result becomes
        // NO_CHANGE.
        AgentIndexAttributionResult attributionResult = new AgentIndexAttributionResult(dimensionInfluences, totalDetailInfluences);

        // 计算基准和对比指标值
        Iterator<DimensionAttributionData> iterator = attributionDataMap.values().iterator();
        // Only the first dimension in the map's iteration order is summed for the totals. With an
        // empty map this block is skipped and both totals stay null.
        if (iterator.hasNext()) {
            DimensionAttributionData dimensionAttributionData = iterator.next();
            Collection<BigDecimal[]> indexValues = dimensionAttributionData.getDimValueMap().values();
            BigDecimal totalBaseValue = BigDecimal.ZERO;
            BigDecimal totalCurrentValue = BigDecimal.ZERO;
            for (BigDecimal[] indexValue : indexValues) {
                totalBaseValue = NumberUtils.sum(totalBaseValue, indexValue[0]);
                totalCurrentValue = NumberUtils.sum(totalCurrentValue, indexValue[1]);
            }
            attributionResult.setBaseIndexValue(totalBaseValue);
            attributionResult.setCurrentIndexValue(totalCurrentValue);
        }
        return attributionResult;
    }

    /**
     * 维度分析
     */
    public static List<DimensionDetailResult> dimensionAnalysis(Map<String, DimensionAttributionData> attributionDataMap) {
        List<DimensionDetailResult> totalDetailInfluences = new ArrayList<>();

        // The threshold is 0.01 and no cumulative target is given. A member is dropped when its
        // share of its dimension's total change is below 1% in absolute value. For example, a
        // change of 1 out of a total change of 200 gives a rate of 0.005 and is dropped. Because
        // tep is null, there is no early stop and no empty "no solution" result.
        AttributionAlgorithm attributionAlgorithm = new AttributionAlgorithm(0.01f);
        for (DimensionAttributionData dimensionAttributionData : attributionDataMap.values()) {
            Map<Object, BigDecimal[]> dimValueIndex = dimensionAttributionData.getDimValueMap();
            // The position of each key in this copied list becomes its row number in indexValues.
            // DetailResult.index later points back into this same list, so the list must keep its
            // order until the lookup below.
            List<Object> dimValueList = new ArrayList<>(dimValueIndex.keySet());
            float[][] indexValues = new float[dimValueList.size()][2];
            for (int i = 0; i < dimValueList.size(); i++) {
                Object dimValue = dimValueList.get(i);
                BigDecimal[] indexValue = dimValueIndex.get(dimValue);
                // Slot 0 of each pair is the base value and slot 1 is the current value. They are
                // narrowed to float because the algorithm works only on float arrays.
                float baseValue = indexValue[0].floatValue();
                float currentValue = indexValue[1].floatValue();
                indexValues[i][0] = baseValue;
                indexValues[i][1] = currentValue;
            }

            // 算法核心
            List<DetailResult> attributionResults = attributionAlgorithm.analysisRootCause(indexValues);

            // Each DetailResult is copied into a subclass instance so dimension data can be
            // attached. Influence is still 0 at this point; it is only set after every dimension
            // has been processed.
            List<DimensionDetailResult> detailInfluences = attributionResults.stream().map(DimensionDetailResult::new).collect(Collectors.toList());
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                // 维度信息，下一步， 计算维度影响度需要用到
                detailInfluence.setDimId(dimensionAttributionData.getDimId());
                detailInfluence.setDimNumber(dimensionAttributionData.getDimNumber());
                // Here the member's original row index maps back to its key. This works because
                // the algorithm sorts a copy of the rows and keeps the original row number with
                // each one.
                detailInfluence.setDimValue(dimValueList.get(detailInfluence.getIndex()));
            }
            totalDetailInfluences.addAll(detailInfluences);
        }

        // 基于所有维度的明细结果统一计算影响度
        attributionAlgorithm.calculateDetailInfluence(totalDetailInfluences);

        // Members come back ordered by influence, highest first. Negative influences, which mark
        // movement against the overall change, sort last.
        totalDetailInfluences.sort((a, b) -> Float.compare(b.getInfluence(), a.getInfluence()));
        return totalDetailInfluences;
    }

    /**
     * 计算维度影响度
     */
    public static List<DimensionInfluence> calculateDimensionInfluence(List<DimensionDetailResult> totalDetailInfluences) {
        // Members are grouped by dimension number, so two dimensions that share a number merge
        // into one entry. Collectors.groupingBy throws NullPointerException if a dimension number
        // is null. The output follows HashMap order, which is why analysisRootCause sorts it
        // afterwards.
        Map<String, List<DimensionDetailResult>> dimensionInfluenceMap = totalDetailInfluences.stream().collect(Collectors.groupingBy(DimensionDetailResult::getDimNumber));
        List<DimensionInfluence> dimensionInfluences = new ArrayList<>(dimensionInfluenceMap.size());
        for (Map.Entry<String, List<DimensionDetailResult>> entry : dimensionInfluenceMap.entrySet()) {
            String dimNumber = entry.getKey();
            DimensionInfluence dimensionInfluence = new DimensionInfluence();
            dimensionInfluence.setDimNumber(dimNumber);
            // 维度影响度等于各维度成员正影响度之和，惊异分等于各维度成员惊异分之和
            float influenceSum = 0f;
            float surpriseSum = 0f;
            List<DimensionDetailResult> detailInfluences = entry.getValue();
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                // Only positive member influences count toward the dimension's influence, while
                // surprise is added regardless of sign. For example, member influences 0.6, -0.2
                // and 0.4 give a dimension influence of 1.0.
                if (detailInfluence.getInfluence() > 0) {
                    influenceSum += detailInfluence.getInfluence();
                }
                surpriseSum += detailInfluence.getSurprise();
            }
            dimensionInfluence.setInfluence(influenceSum);
            dimensionInfluence.setSurprise(surpriseSum);
            dimensionInfluences.add(dimensionInfluence);
        }

        return dimensionInfluences;
    }
}

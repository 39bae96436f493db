/*
 * Runs a dimension attribution analysis for one indicator and turns the algorithm's output into a
 * result for the front end. query fills in the grouping dimensions, period columns and measures on
 * the caller's QueryDataParam, then runs the indicator query. It records each row's actual and
 * contrast values per dimension member and hands them to AgentIndexAttribution.analysisRootCause.
 * convertToAttributionResult then derives the change percent, trend, top dimensions and member
 * contributions, and query resolves filter values to member names. Any exception along the way is
 * returned as an unsuccessful result carrying its message instead of being thrown.
 */
package kd.epm.epic.business.attribution;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epic.business.dimension.EpicDimensionServiceHelper;
import kd.epm.epic.business.dimension.EpicMemberServiceHelper;
import kd.epm.epic.business.dimension.algorithm.AgentIndexAttribution;
import kd.epm.epic.business.dimension.algorithm.AgentIndexAttributionResult;
import kd.epm.epic.business.dimension.algorithm.DimensionAttributionData;
import kd.epm.epic.business.dimension.algorithm.DimensionDetailResult;
import kd.epm.epic.business.dimension.algorithm.DimensionInfluence;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.indicator.AnalysisDim;
import kd.epm.epic.business.indicator.Indicator;
import kd.epm.epic.business.indicator.IndicatorFilter;
import kd.epm.epic.business.indicator.IndicatorQueryServiceHelper;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;
import kd.epm.epic.business.indicator.QueryDataParam;
import kd.epm.epic.business.indicator.api.QueryResult;
import kd.epm.epic.common.enums.AttributionResultCode;
import kd.epm.epic.common.enums.ValueTypeEnum;

/**
 * 维度归因分析服务助手
 *
 * 复用 IndicatorQueryServiceHelper.query() 获取分析数据，
 * 通过 maps 数据直接构造 DimensionAttributionData，复用 AgentIndexAttribution.analysisRootCause()
 *
 * @Classname DimensionAttributionServiceHelper
 */
public class DimensionAttributionServiceHelper {

    /**
     * Holder idiom: INSTANCE is created only when get() first touches this nested class, and JVM
     * class initialization makes sure that happens once without explicit locking.
     */
    private static class InstanceHolder {
        private static final DimensionAttributionServiceHelper INSTANCE = new DimensionAttributionServiceHelper();
    }

    public static DimensionAttributionServiceHelper get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private so the only instance is the one handed out by get().
     */
    private DimensionAttributionServiceHelper() {
    }

    /**
     * 维度归因分析
     *
     * @param param 查询参数
     * @return 归因分析结果
     */
    public DimensionAttributionResult query(QueryDataParam param) {
        // Declared outside the try so the catch block can still return whatever filter member
        // names were collected before a failure.
        List<String> memberNameList = new ArrayList<>();
        try {
            // 1. 处理查询维度（selects为空时自动添加所有维度）
            List<String> selects = param.getSelects();
            // The param's own lists are changed in place, and a null list is replaced on the
            // param, because IndicatorQueryServiceHelper.query later reads these same lists from
            // param.
            if (selects == null) {
                selects = new ArrayList<>(10);
                param.setSelects(selects);
            }
            // Empty selects means every indicator dimension except Year and Period types; a
            // dimension id with no match in dimMap is still added, since only a found dimension of
            // those two types is skipped.
            if (selects.isEmpty()) {
                Indicator indicator = IndicatorServiceHelper.get().findByNumber(param.getNumber());
                if (indicator == null) {
                    throw new KDBizException(ResManager.loadKDString("指标不存在。", "DimensionAttributionServiceHelper_1", "epm-epic-business"));
                }
                // 过滤掉时间维度
                Set<Long> refDimSet = indicator.getDimlist().stream().map(AnalysisDim::getDimensionId).collect(Collectors.toSet());
                List<EpicDimension> dimensions = EpicDimensionServiceHelper.get().find(new QFilter("id", "in", refDimSet));
                Map<Long, EpicDimension> dimMap = dimensions.stream()
                        .collect(Collectors.toMap(EpicDimension::getId, o2 -> o2, (o1, o2) -> o1));

                for (AnalysisDim analysisDim : indicator.getDimlist()) {
                    EpicDimension dimension = dimMap.get(analysisDim.getDimensionId());
                    if (dimension != null &&
                            (DimTypeEnum.Year.getValue().equals(dimension.getDimType())
                                    || DimTypeEnum.Period.getValue().equals(dimension.getDimType()))) {
                        continue;
                    }
                    selects.add(analysisDim.getNumber());
                }
            }

            // 2. 过滤器中的维度从维度列表中移除
            List<IndicatorFilter> filters = param.getFilters();
            if (filters == null) {
                filters = new ArrayList<>(10);
                param.setFilters(filters);
            } else {
                for (IndicatorFilter filter : filters) {
                    // A filtered dimension is pinned to its filter values, so it is not grouped;
                    // List.remove(Object) drops only the first equal entry.
                    selects.remove(filter.getField());
                }
            }

            // 3. 从 inPeriods 获取当前期间
            List<String> inPeriods = param.getInPeriods();
            if (CollectionUtils.isEmpty(inPeriods)) {
                throw new KDBizException(ResManager.loadKDString("查询期间不能为空。", "DimensionAttributionServiceHelper_2", "epm-epic-business"));
            }
            // Only the first period is inspected, and only to decide whether a separate period
            // column is needed.
            String currPeriod = inPeriods.get(0);

            // 4. 将年和期间维度添加到分组，但标记索引以便跳过
            selects.add("EPIC_QUERY_YEAR");
            int yearIndex = selects.size() - 1;
            int periodIndex = -1;
            if (currPeriod != null && currPeriod.contains(".")) {
                selects.add("EPIC_QUERY_PERIOD");
                periodIndex = selects.size() - 1;
            }

            // 5. 设置度量列表：原值 + 对比值（同比/环比）
            List<String> measureFields = new ArrayList<>(2);
            measureFields.add(ValueTypeEnum.EPM_ORIGINAL.getValue());
            if ("same_attribution".equals(param.getAttributionType())) {
                measureFields.add(ValueTypeEnum.EPM_YOY_VALUE.getValue());
            } else if ("prior_attribution".equals(param.getAttributionType())) {
                measureFields.add(ValueTypeEnum.EPM_QOQ_VALUE.getValue());
            }
            param.setValueTypes(measureFields);

            // 6. 执行查询
            QueryResult queryResult = IndicatorQueryServiceHelper.get().query(param);

            // 7. 从查询结果构造 DimensionAttributionData
            List<Object[]> valuesList = queryResult.getValues();
            // Counts the year and period columns too, so the measures start right after them.
            // Example: selects [A, B, YEAR, PERIOD] gives dimColCount 4, actual value at index 4
            // and contrast at index 5.
            int dimColCount = selects.size(); // 维度列数量
            Map<String, DimensionAttributionData> attributionDataMap = new LinkedHashMap<>(16);

            // 每行数据前面是维度列（EpicSimpleMember），之后是度量列（原值、对比值）
            int contrastCol = dimColCount + 1; // 对比值列位置

            for (Object[] values : valuesList) {
                // 获取度量值
                BigDecimal actualVal = values.length > dimColCount ? toBigDecimal(values[dimColCount]) : null;
                // The length checks give null rather than an index error when a row is shorter
                // than expected.
                BigDecimal contrastVal = values.length > contrastCol ? toBigDecimal(values[contrastCol]) : null;

                // 获取维度值（跳过年和期间列）
                for (int i = 0; i < selects.size(); i++) {
                    // 跳过年和期间维度
                    if (i == yearIndex || i == periodIndex) {
                        continue;
                    }
                    // Cells that are not members, such as nulls, add nothing.
                    if (!(values[i] instanceof EpicSimpleMember)) {
                        continue;
                    }
                    EpicSimpleMember simpleMember = (EpicSimpleMember) values[i];
                    String dimNo = selects.get(i);
                    String member = simpleMember.getName();

                    // LinkedHashMap keeps the dimensions in first-seen column order; each entry is
                    // created with id 0 and keyed by the dimension number.
                    DimensionAttributionData data = attributionDataMap.computeIfAbsent(dimNo,
                            k -> new DimensionAttributionData(0L, k));
                    data.addActualValue(member, actualVal);
                    data.addContrastValue(member, contrastVal);
                }
            }

            // 8. 调用归因算法
            AgentIndexAttributionResult agentResult =
                    AgentIndexAttribution.analysisRootCause(attributionDataMap);

            // 9. 获取维度名称映射和维度number→id映射
            Indicator indicator = IndicatorServiceHelper.get().findByNumber(param.getNumber());
            Map<String, String> dimNameMap = new HashMap<>(16);
            Map<String, Long> dimNumberToIdMap = new HashMap<>(16);
            if (indicator != null && !CollectionUtils.isEmpty(indicator.getDimlist())) {
                for (AnalysisDim analysisDim : indicator.getDimlist()) {
                    dimNameMap.put(analysisDim.getNumber(), analysisDim.getNameString());
                    dimNumberToIdMap.put(analysisDim.getNumber(), analysisDim.getDimensionId());
                }
            }

            // 10. 转换结果
            DimensionAttributionResult dimensionAttributionResult = convertToAttributionResult(agentResult, dimNameMap);
            dimensionAttributionResult.setAttributionType(param.getAttributionType());
            dimensionAttributionResult.setShowUnit(queryResult.getShowUnit());

            // 11. 从过滤器构建维度成员名称列表
            List<IndicatorFilter> paramFilters = param.getFilters();
            // Two passes: first gather member numbers per dimension id for a single batch lookup,
            // then walk the valid filters again in order and map each number to its member name.
            // The batch query uses sets, but the second pass keeps every value, duplicates
            // included, and falls back to the raw number when no member is found.
            if (!CollectionUtils.isEmpty(paramFilters)) {
                // 按维度分组收集需要查询的成员编码：Map<dimId, Set<memberNumber>>
                Map<Long, Set<String>> dimMemberQueryMap = new LinkedHashMap<>(16);
                // 收集有效的过滤器（对应有效维度）
                List<IndicatorFilter> validFilters = new ArrayList<>(10);

                for (IndicatorFilter filter : paramFilters) {
                    String field = filter.getField();
                    Long dimId = dimNumberToIdMap.get(field);
                    // A filter on a field that is not one of the indicator's dimensions is ignored
                    // in both passes.
                    if (dimId == null) {
                        continue;
                    }
                    validFilters.add(filter);

                    Set<String> memberNumbers = dimMemberQueryMap.computeIfAbsent(dimId, k -> new LinkedHashSet<>());
                    Object value = filter.getValue();
                    // A filter value may be a collection of member numbers or a single value; null
                    // values are skipped.
                    if (value instanceof Collection) {
                        for (Object v : (Collection<?>) value) {
                            if (v != null) {
                                memberNumbers.add(v.toString());
                            }
                        }
                    } else if (value != null) {
                        memberNumbers.add(value.toString());
                    }
                }

                // 批量查询所有维度的成员名称
                Map<Long, Map<String, EpicSimpleMember>> memberInfoMap =
                        EpicMemberServiceHelper.get().getSimpleMembers(dimMemberQueryMap);

                // 构建成员名称列表
                for (IndicatorFilter filter : validFilters) {
                    Long dimId = dimNumberToIdMap.get(filter.getField());
                    Map<String, EpicSimpleMember> memberMap = memberInfoMap.getOrDefault(dimId, Collections.emptyMap());

                    Object value = filter.getValue();
                    if (value instanceof Collection) {
                        for (Object v : (Collection<?>) value) {
                            if (v != null) {
                                String memberNumber = v.toString();
                                EpicSimpleMember member = memberMap.get(memberNumber);
                                memberNameList.add(member != null ? member.getName() : memberNumber);
                            }
                        }
                    } else if (value != null) {
                        String memberNumber = value.toString();
                        EpicSimpleMember member = memberMap.get(memberNumber);
                        memberNameList.add(member != null ? member.getName() : memberNumber);
                    }
                }

                dimensionAttributionResult.setMemberNameList(memberNameList);
            }

            return dimensionAttributionResult;
        } catch (Exception e) {
            // Every exception, including the business checks above, becomes success=false with the
            // exception message, plus any member names gathered so far.
            DimensionAttributionResult dimensionAttributionResult = new DimensionAttributionResult();
            dimensionAttributionResult.setSuccess(false);
            dimensionAttributionResult.setErrorMsg(e.getMessage());
            dimensionAttributionResult.setMemberNameList(memberNameList);
            return dimensionAttributionResult;
        }
    }

    /**
     * 将算法内部结果转换为前端结果
     */
    private DimensionAttributionResult convertToAttributionResult(
            AgentIndexAttributionResult agentResult, Map<String, String> dimNameMap) {

        // A null or unsuccessful algorithm result aborts the conversion.
        if (agentResult == null) {
            throw new KDBizException(ResManager.loadKDString("算法归因结果为空", "DimensionAttributionServiceHelper_3", "epm-epic-business"));
        }
        if (agentResult.getResultCode() != AttributionResultCode.SUCCESS) {
            throw new KDBizException(agentResult.getResultMsg());
        }

        DimensionAttributionResult result = new DimensionAttributionResult();
        result.setBaseValue(agentResult.getBaseIndexValue());
        result.setCurrentValue(agentResult.getCurrentIndexValue());

        // 计算变化百分比
        if (agentResult.getBaseIndexValue() != null && agentResult.getCurrentIndexValue() != null) {
            if (agentResult.getBaseIndexValue().compareTo(BigDecimal.ZERO) > 0) {
                result.setChangePercent(agentResult.getCurrentIndexValue()
                        .divide(agentResult.getBaseIndexValue(), 4, RoundingMode.HALF_UP)
                        .subtract(BigDecimal.ONE));
            } else if (agentResult.getBaseIndexValue().compareTo(BigDecimal.ZERO) == 0) {
                if (agentResult.getCurrentIndexValue().compareTo(BigDecimal.ZERO) > 0) {
                    result.setChangePercent(BigDecimal.ONE);
                } else if (agentResult.getCurrentIndexValue().compareTo(BigDecimal.ZERO) < 0) {
                    result.setChangePercent(BigDecimal.ZERO.subtract(BigDecimal.ONE));
                } else {
                    result.setChangePercent(BigDecimal.ZERO);
                }
            }
            // The trend is "up" only when current exceeds base; equal values are reported as
            // "down", which also flips the influence signs below.
            result.setTrend(agentResult.getCurrentIndexValue().subtract(agentResult.getBaseIndexValue())
                    .signum() > 0 ? "up" : "down");
        }

        // 构建顶部维度及其下成员的联动数据
        List<DimensionInfluence> dimensionInfluences = agentResult.getDimensionInfluences();
        List<DimensionDetailResult> dimensionDetailResults = agentResult.getDimensionDetailResults();
        // When the trend is down, every influence is negated, so positive numbers always mean
        // pushing in the direction of the change.
        boolean isDown = "down".equals(result.getTrend());

        // 预构建所有维度成员贡献数据的索引：dimNumber → List<DimMemberContribution>
        Map<String, List<DimensionAttributionResult.DimMemberContribution>> detailByDim = new LinkedHashMap<>();
        if (!CollectionUtils.isEmpty(dimensionDetailResults)) {
            for (DimensionDetailResult detail : dimensionDetailResults) {
                DimensionAttributionResult.DimMemberContribution contrib = buildContribution(detail, dimNameMap, isDown);
                detailByDim.computeIfAbsent(detail.getDimNumber(), k -> new ArrayList<>()).add(contrib);
            }
        }

        // 构建 topDimensions：每个维度附带其正负贡献 TOP3 成员
        if (!CollectionUtils.isEmpty(dimensionInfluences)) {
            List<DimensionAttributionResult.DimInfluenceVO> topDimensions = new ArrayList<>(dimensionInfluences.size());
            // Takes at most the first three influences in the order the algorithm returned them;
            // nothing is re-sorted here.
            for (int i = 0; i < dimensionInfluences.size() && i < 3; i++) {
                DimensionInfluence dimInfluence = dimensionInfluences.get(i);
                DimensionAttributionResult.DimInfluenceVO vo = new DimensionAttributionResult.DimInfluenceVO();
                vo.setDimName(dimNameMap.getOrDefault(dimInfluence.getDimNumber(), dimInfluence.getDimNumber()));
                vo.setInfluence(isDown ? -dimInfluence.getInfluence() : dimInfluence.getInfluence());
                // 收集该维度下的成员，分正负贡献
                List<DimensionAttributionResult.DimMemberContribution> dimContribs =
                        detailByDim.getOrDefault(dimInfluence.getDimNumber(), Collections.emptyList());
                // Up to three non-negative members, largest first (zero counts as positive),
                // followed by up to three negative members, most negative first, so each dimension
                // lists at most six members.
                List<DimensionAttributionResult.DimMemberContribution> positives = dimContribs.stream()
                        .filter(c -> c.getInfluence() >= 0)
                        .sorted(Comparator.comparingDouble(c -> -c.getInfluence()))
                        .limit(3).collect(Collectors.toList());
                List<DimensionAttributionResult.DimMemberContribution> negatives = dimContribs.stream()
                        .filter(c -> c.getInfluence() < 0)
                        .sorted(Comparator.comparingDouble(DimensionAttributionResult.DimMemberContribution::getInfluence))
                        .limit(3).collect(Collectors.toList());
                // 正贡献（↑）在前，负贡献（↓）在后
                positives.addAll(negatives);
                vo.setTopMembers(positives);
                topDimensions.add(vo);
            }
            result.setTopDimensions(topDimensions);
        }

        // 维度明细列表：复用 buildContribution，按影响值绝对值降序排序（取前30条）
        if (!CollectionUtils.isEmpty(dimensionDetailResults)) {
            // Builds fresh contribution objects from the details and sorts them by absolute
            // influence, descending, keeping 30. Influences 5, −8 and 2 come out as −8, 5, 2.
            List<DimensionAttributionResult.DimMemberContribution> contributions = dimensionDetailResults.stream()
                    .map(detail -> buildContribution(detail, dimNameMap, isDown))
                    .sorted(Comparator.comparingDouble(c -> -Math.abs(c.getInfluence())))
                    .limit(30)
                    .collect(Collectors.toList());
            result.setDimMemberContributions(contributions);
        }

        return result;
    }

    /**
     * 安全转为 BigDecimal
     */
    private BigDecimal toBigDecimal(Object val) {
        // Other types are parsed from toString(): "12.5" gives 12.5, while an unparsable string
        // gives null, which is passed on as a missing value.
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        if (val == null) {
            return null;
        }
        try {
            return new BigDecimal(val.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将 DimensionDetailResult 转换为 DimMemberContribution，下降时影响值取反
     */
    private DimensionAttributionResult.DimMemberContribution buildContribution(
            DimensionDetailResult detail, Map<String, String> dimNameMap, boolean isDown) {
        DimensionAttributionResult.DimMemberContribution contrib =
                new DimensionAttributionResult.DimMemberContribution();
        // The display name falls back to the dimension number; a null dimension value becomes an
        // empty member name.
        contrib.setDimName(dimNameMap.getOrDefault(detail.getDimNumber(), detail.getDimNumber()));
        contrib.setMemberName(detail.getDimValue() != null ? detail.getDimValue().toString() : "");
        // Negates on a down trend, the same as the dimension-level influence, so both levels use
        // the same sign convention.
        contrib.setInfluence(isDown ? -detail.getInfluence() : detail.getInfluence());
        contrib.setDiff(BigDecimal.valueOf(detail.getDiff()));
        return contrib;
    }
}

/*
 * Runs indicator queries. The QueryDataParam entry validates value types and filters, maps the
 * year and period placeholders to the indicator's real dimension numbers, and calls the
 * eight-argument query. That query adds period filters widened with year-on-year and
 * period-on-period source periods and fetches raw rows through queryRecursive. It then either
 * sorts through a bounded heap, filters and truncates directly, or pivots in memory to compute
 * derived value types. Base indicators come from a grouped business-model query; calculated ones
 * full-join their dependencies and evaluate their formula per row, at most ten levels deep.
 * Dimension codes stay raw strings until filtering and sorting are done, and only then become
 * EpicSimpleMember objects.
 */
package kd.epm.epic.business.indicator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.calc.PrecisionUtil;
import kd.epm.epbs.business.calc.enums.AggTypeEnum;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.bean.store.ArrayKey;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.mservice.helper.BizModelScriptServiceHelper;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelBean;
import kd.epm.epic.business.dimension.EpicDimensionServiceHelper;
import kd.epm.epic.business.dimension.EpicMemberServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.indicator.api.QueryResult;
import kd.epm.epic.common.enums.IndicatorTypeEnum;
import kd.epm.epic.common.enums.ShowUnitEnum;
import kd.epm.epic.common.enums.ValueTypeEnum;
import kd.epm.epic.common.utils.EpicPeriodUtil;
import kd.epm.epic.common.utils.IndicatorValueUtil;

/**
 * Holds no instance fields, so every piece of per-query state lives in method locals and one
 * shared instance can serve all calls.
 */
public class IndicatorQueryServiceHelper {

    /**
     * Holder idiom: INSTANCE is built the first time get() touches InstanceHolder, and the JVM's
     * class initialization makes that lazy construction thread-safe without explicit locking.
     */
    private static class InstanceHolder {
        private static final IndicatorQueryServiceHelper INSTANCE = new IndicatorQueryServiceHelper();
    }

    public static IndicatorQueryServiceHelper get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private so that get() is the only way to obtain the shared instance.
     */
    private IndicatorQueryServiceHelper() {
    }

    /**
     * 指标查询（完整入参版，支持度量过滤、排序、限制返回条数）
     * @param param 查询参数
     * @return 查询结果（度量值按指标精度处理）
     */
    public QueryResult query(QueryDataParam param) {
        // The indicator is looked up by number first; an unknown number fails here, before any
        // select or filter is examined.
        Indicator indicator = IndicatorServiceHelper.get().findByNumber(param.getNumber());
        if (indicator == null) {
            throw new KDBizException(ResManager.loadKDString("指标不存在。", "IndicatorQueryService_1", "epm-epic-business", new Object[0]));
        }
        // p1 is the year dimension and p2 the period dimension, and either may be null; the result
        // is cached per thread by getPeriodDimInfo, so the inner query's second lookup costs
        // nothing.
        Pair<AnalysisDim, AnalysisDim> periodDimInfo = getPeriodDimInfo(indicator);
        // 预处理 select 列表：EPIC_QUERY_YEAR/EPIC_QUERY_PERIOD 替换为实际年维度/期间维度编码
        List<String> selects = param.getSelects();
        List<String> valueTypes = param.getValueTypes();
        // inPeriods 为 null 时视为空列表（不过滤），不抛异常
        List<String> inPeriods = param.getInPeriods() != null ? param.getInPeriods() : Collections.emptyList();
        // 校验 valueTypes：无效枚举值抛异常
        if (valueTypes != null) {
            // Every requested value type is checked before any data is read, so one bad entry
            // rejects the whole request; a null list skips the check and the inner query then
            // defaults to EPM_ORIGINAL.
            for (String vt : valueTypes) {
                if (ValueTypeEnum.getByValue(vt) == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString(
                                    "无效的值类型：%s",
                                    "IndicatorQueryServiceHelper_3", "epm-epic-business", new Object[0]),
                            vt));
                }
            }
        }
        // A placeholder whose dimension the indicator lacks is dropped rather than rejected.
        // Example: selects [EPIC_QUERY_YEAR, EPIC_QUERY_PERIOD, org] on an indicator with no year
        // dimension gives dimSelects [periodNumber, org] and keptSelects [EPIC_QUERY_PERIOD, org],
        // so both lists line up position by position with the returned dimension columns.
        List<String> dimSelects = new ArrayList<>(selects.size());
        for (String select : selects) {
            if ("EPIC_QUERY_YEAR".equals(select)) {
                if (periodDimInfo.p1 != null) {
                    dimSelects.add(periodDimInfo.p1.getNumber());
                }
            } else if ("EPIC_QUERY_PERIOD".equals(select)) {
                if (periodDimInfo.p2 != null) {
                    dimSelects.add(periodDimInfo.p2.getNumber());
                }
            } else {
                dimSelects.add(select);
            }
        }
        // selects without the dropped placeholders, so its positions match the returned columns
        List<String> keptSelects = selects.stream().filter(s -> !("EPIC_QUERY_YEAR".equals(s) && periodDimInfo.p1 == null)
                && !("EPIC_QUERY_PERIOD".equals(s) && periodDimInfo.p2 == null)).collect(Collectors.toList());
        // Both stay null when the caller sends no filters, which the inner query reads as no
        // dimension filter and no measure filter.
        List<QFilter> qFilters = null;
        List<IndicatorFilter> measureFilters = null;
        if (param.getFilters() != null && !param.getFilters().isEmpty()) {
            // Set of the indicator's analysis dimension numbers, used to tell a legal dimension
            // filter from an unknown field.
            Set<String> indicatorDimSet = indicator.getDimlist().stream()
                    .map(AnalysisDim::getNumber)
                    .collect(Collectors.toSet());
            List<IndicatorFilter> dimFilterList = new ArrayList<>();
            List<IndicatorFilter> measureFilterList = new ArrayList<>();
            for (IndicatorFilter f : param.getFilters()) {
                // A filter whose field is a value-type name counts as a measure filter; this test
                // runs before the dimension check, so such a name is never treated as a dimension
                // even if one shares it. Any other field must be an analysis dimension, or the
                // whole query fails.
                if (ValueTypeEnum.getByValue(f.getField()) != null) {
                    measureFilterList.add(f);
                } else if (!indicatorDimSet.contains(f.getField())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("过滤字段“%s”不是该指标的分析维度。",
                                    "IndicatorQueryServiceHelper_1", "epm-epic-business", new Object[0]),
                            f.getField()));
                } else {
                    dimFilterList.add(f);
                }
            }
            if (!dimFilterList.isEmpty()) {
                // convertFilters throws for any operator other than in or =, so dimension filters
                // are limited to those two operators while measure filters accept comparisons.
                qFilters = new ArrayList<>(convertFilters(dimFilterList));
            }
            if (!measureFilterList.isEmpty()) {
                measureFilters = measureFilterList;
            }
        }
        // inPeriods 为空列表时跳过期间过滤，不抛异常
        QueryResult queryResult = query(indicator, dimSelects, valueTypes, qFilters, inPeriods, measureFilters, param.getOrderBys(), param.getTopN());
        // 后处理：将年/期间列中 EpicSimpleMember 的 number 标准化
        normalizePeriodMembers(queryResult.getValues(), keptSelects);
        // query 会将 fields 设为 dimFields + measureFields，其中年/期间字段为真实维度编码。
        // 此处将对应位置替换回 selects 中的原始标识，使调用方获得 EPIC_QUERY_YEAR / EPIC_QUERY_PERIOD 而非年维度/期间维度编码。
        List<String> returnFields = queryResult.getFields();
        // Fields list dimension columns first, in dimSelects order, so position i of keptSelects
        // describes returned column i. The loop stops at whichever list is shorter, and only
        // placeholder positions are renamed; the real dimension numbers elsewhere are left as they
        // are.
        if (returnFields != null) {
            for (int i = 0; i < keptSelects.size() && i < returnFields.size(); i++) {
                String s = keptSelects.get(i);
                if ("EPIC_QUERY_YEAR".equals(s) || "EPIC_QUERY_PERIOD".equals(s)) {
                    // Positions in keptSelects are matched against the returned fields, and only the
                    // placeholder positions are renamed.
                    returnFields.set(i, s);
                }
            }
        }
        // Values were already normalized in place before the field names were swapped, so callers
        // see placeholder names together with normalized year and period numbers.
        return queryResult;
    }

    /**
     * 后处理：将数据中 EpicSimpleMember 的 number 字段标准化。
     * 年列 → normalizeYear
     * 期间列 → normalizePeriod
     *
     * @param values  数据行列表（直接修改内部 EpicSimpleMember 对象）
     * @param selects 去掉被丢弃占位后的 select 列表（含保留的 EPIC_QUERY_YEAR / EPIC_QUERY_PERIOD 标识）
     */
    private void normalizePeriodMembers(List<Object[]> values, List<String> selects) {
        // Rows are changed in place; a null or empty row list returns at once.
        if (values == null || values.isEmpty()) {
            return;
        }
        // Minus one marks a missing column; if a placeholder appears twice in selects, the later
        // position wins.
        int yearCol = -1;
        int periodCol = -1;
        // Column positions come from selects, which still holds the kept placeholders.
        for (int i = 0; i < selects.size(); i++) {
            if ("EPIC_QUERY_YEAR".equals(selects.get(i))) {
                yearCol = i;
            } else if ("EPIC_QUERY_PERIOD".equals(selects.get(i))) {
                periodCol = i;
            }
        }
        if (yearCol < 0 && periodCol < 0) {
            return;
        }
        // Only cells already turned into EpicSimpleMember are normalized; null cells, and raw
        // strings left by convertMembers for dimensions with id 0, are skipped by the instanceof
        // test.
        for (Object[] row : values) {
            // The bounds check guards rows shorter than the select list.
            if (yearCol >= 0 && yearCol < row.length && row[yearCol] instanceof EpicSimpleMember) {
                EpicSimpleMember m = (EpicSimpleMember) row[yearCol];
                m.setNumber(EpicPeriodUtil.normalizeYear(m.getNumber()));
            }
            if (periodCol >= 0 && periodCol < row.length && row[periodCol] instanceof EpicSimpleMember) {
                EpicSimpleMember m = (EpicSimpleMember) row[periodCol];
                m.setNumber(EpicPeriodUtil.normalizePeriod(m.getNumber()));
            }
        }
    }

    /**
     * 将任意类型的值安全转换为 BigDecimal。
     * 兼容：BigDecimal / String / Double / Long / Integer 等数字类型。
     * 转换失败返回 null。
     */
    private BigDecimal toBigDecimal(Object val) {
        // A BigDecimal is returned as the same object. Anything else is parsed from toString, so
        // "12.5" gives 12.5, a Double printed as "1.0E10" also parses, and "abc" gives null
        // through the caught NumberFormatException. Callers treat that null as a missing value, so
        // unparsable cells filter and sort like empty ones.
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
     * 从数据行中提取期间 key。
     * 格式：年列值 + "." + 期间列值，如 "2024.12"。
     * 仅有年列（无期间维）时返回纯年份；年/期间列均无时返回 ""（由调用方决定如何处理）。
     *
     * @param row          数据行
     * @param yearColIdx   年列在行中的索引（-1 表示无年列）
     * @param periodColIdx 期间列在行中的索引（-1 表示无期间列）
     * @return 期间 key，如 "2024.12"（有期间维）或 "2024"（仅有年列）
     */
    public static String extractPeriodKey(Object[] row, int yearColIdx, int periodColIdx) {
        // Example: row ["2024", "12", "A"] with year index 0 and period index 1 gives "2024.12"; a
        // period index of -1 gives "2024"; a year index of -1 with period "12" gives ".12", which
        // is the form the pivot matches through endsWith. Null cells and out-of-range indexes
        // count as empty strings.
        String yearStr = (yearColIdx >= 0 && yearColIdx < row.length && row[yearColIdx] != null)
                ? row[yearColIdx].toString() : "";
        String periodStr = (periodColIdx >= 0 && periodColIdx < row.length && row[periodColIdx] != null)
                ? row[periodColIdx].toString() : "";
        return periodStr.isEmpty() ? yearStr : yearStr + "." + periodStr;
    }

    /**
     * 指标查询（不含度量过滤、排序和条数限制）
     * @param indicator     指标对象
     * @param dimFields     分析维度字段名列表
     * @param measureFields 值类型字段列表
     * @param qFilters      查询过滤条件
     * @param inPeriods     正式区期间字符串列表
     * @return 查询结果
     */
    public QueryResult query(Indicator indicator,
                             List<String> dimFields,
                             List<String> measureFields,
                             List<QFilter> qFilters,
                             List<String> inPeriods) {
        // Convenience overload: no measure filters, no ordering, and topN 0, which the full
        // version reads as returning every row.
        return query(indicator, dimFields, measureFields, qFilters, inPeriods, null, null, 0);
    }

    /**
     * 指标查询（完整入参版，支持度量过滤、排序、限制返回条数）
     *
     * @param indicator      指标对象
     * @param dimFields      分析维度字段名列表
     * @param measureFields  值类型字段列表（度量区）
     * @param qFilters       查询过滤条件（维度区 + 期间区）
     * @param inPeriods      正式区期间字符串列表
     * @param measureQFilters 度量值过滤条件列表（null 或空列表表示不过滤）
     * @param orderBys       排序规则列表（null 或空列表表示不排序）
     * @param topN           限制返回条数（0 表示全量）
     * @return 查询结果
     */
    public QueryResult query(Indicator indicator,
                             List<String> dimFields,
                             List<String> measureFields,
                             List<QFilter> qFilters,
                             List<String> inPeriods,
                             List<IndicatorFilter> measureQFilters,
                             List<IndicatorOrderBy> orderBys,
                             int topN) {
        // Every exception thrown inside, including the KDBizException instances raised below, is
        // caught at the end and rethrown as a new KDBizException that carries only the original
        // message.
        try {
            if (indicator == null) {
                throw new KDBizException(ResManager.loadKDString("指标不存在。", "IndicatorQueryService_1", "epm-epic-business", new Object[0]));
            } else if (CollectionUtils.isEmpty(dimFields)) {
                throw new KDBizException(ResManager.loadKDString("至少要输出一个维度。", "IndicatorQueryService_2", "epm-epic-business", new Object[0]));
            } else {
                // 校验 dimField 必须属于指标的分析维度
                Set<String> dimSet = indicator.getDimlist().stream()
                        .map(AnalysisDim::getNumber)
                        .collect(Collectors.toSet());
                // The placeholders are not dimension numbers, so passing EPIC_QUERY_YEAR or
                // EPIC_QUERY_PERIOD straight into this overload fails at this check.
                for (String dimField : dimFields) {
                    if (!dimSet.contains(dimField)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("指标分析维度不包含“%s”。", "IndicatorQueryService_3", "epm-epic-business", new Object[0]),
                                dimField));
                    }
                }
                // The parameter is reassigned rather than the caller's list being modified; from
                // here on measureFields is never empty.
                if (CollectionUtils.isEmpty(measureFields)) {
                    measureFields = new ArrayList<>(10);
                    measureFields.add(ValueTypeEnum.EPM_ORIGINAL.getValue());
                }
                // inPeriods 为 null 时当空列表处理，不用于正式区期间过滤（不抛异常）
                List<String> periods = inPeriods != null ? inPeriods : Collections.emptyList();
                // 判断是否需要同比/环比计算
                boolean hasYoy = measureFields.stream().anyMatch(vt -> {
                    ValueTypeEnum e = ValueTypeEnum.getByValue(vt);
                    return e != null && e.isYoy();
                });
                boolean hasQoq = measureFields.stream().anyMatch(vt -> {
                    ValueTypeEnum e = ValueTypeEnum.getByValue(vt);
                    return e != null && e.isQoq();
                });
                // 单位名称（避免后续重复求值）
                String showUnit = ShowUnitEnum.getByValue(indicator.getShowunit()).name();
                // 指标精度（保留小数位数，默认 2）
                int precision = indicator.getPrecision() != null ? indicator.getPrecision() : 2;
                // 检测是否含年/期间维度：用于判断是否做同比/环比 pivot
                // 注意：EPIC_QUERY_YEAR / EPIC_QUERY_PERIOD 不可在 dimFields 中直接使用，
                // 须在 QueryDataParam 层转换为实际维度编码后再传入。
                Pair<AnalysisDim, AnalysisDim> periodDimInfo =
                        (!measureFields.isEmpty()) ? getPeriodDimInfo(indicator) : null;
                // Because measureFields is never empty at this point, periodDimInfo is always
                // looked up, and hasPeriodDim is true when the indicator has a year dimension, a
                // period dimension, or both.
                boolean hasPeriodDim = periodDimInfo != null &&
                        (periodDimInfo.p1 != null || periodDimInfo.p2 != null);
                // 检测 dimFields 中是否含时间字段：需要 pivot 的条件是 YOY/QOQ + 时间字段 同时存在
                // 若 dimFields 中没有时间字段，则 yearColIdx/periodColIdx 均为 -1，无法构建期间 key，无法做期间对比
                boolean dimHasPeriodField = hasPeriodDim && dimFields.stream().anyMatch(
                        f -> (periodDimInfo.p1 != null && periodDimInfo.p1.getNumber().equals(f))
                                || (periodDimInfo.p2 != null && periodDimInfo.p2.getNumber().equals(f)));
                // 同比/环比 pivot 需要时间字段；无时间字段时无法做期间对比，禁用同比/环比特性
                boolean needPivot = (hasYoy || hasQoq) && dimHasPeriodField;
                // 年列/期间列在 dimFields 中的下标（needPivot 才需要）
                int yearColIdx = -1;
                int periodColIdx = -1;
                // Indexes are computed only for the pivot. Example: dimFields [org, yearDim,
                // periodDim] gives yearColIdx 1 and periodColIdx 2; without a pivot both stay -1.
                if (needPivot) {
                    if (periodDimInfo.p1 != null) {
                        yearColIdx = dimFields.indexOf(periodDimInfo.p1.getNumber());
                    }
                    if (periodDimInfo.p2 != null) {
                        periodColIdx = dimFields.indexOf(periodDimInfo.p2.getNumber());
                    }
                }
                // 预计算业务键列索引（排除时间列），避免重复 indexOf
                List<Integer> bizColIndexes = new ArrayList<>();
                // Continuing that example, bizColIndexes becomes [0], so only the org column forms
                // the business key. Without a pivot every column is included, but the list is then
                // unused.
                for (int i = 0; i < dimFields.size(); i++) {
                    if (i == yearColIdx || i == periodColIdx) {
                        continue;
                    }
                    bizColIndexes.add(i);
                }
                // 构建完整的查询过滤条件：用户 qFilters + inPeriods 对应的期间过滤
                List<QFilter> allFilters = new ArrayList<>();
                // Caller dimension filters go first; the single OR-combined period filter is
                // appended after them.
                if (qFilters != null) {
                    allFilters.addAll(qFilters);
                }
                // 提取正式区期间集合，供后续 pivot 使用
                Set<String> periodSet = null;
                // With no periods, periodSet stays null, and the pivot then treats every period
                // found in the data as a base period.
                if (!periods.isEmpty()) {
                    // periodSet：用于在 pivot 时标识哪些期间是「正式区原始期间」
                    // 使用 LinkedHashSet 保留 periods 的原始顺序
                    periodSet = new LinkedHashSet<>(periods.size());
                    // 额外构建含同比/环比来源期间的集合，仅供数据过滤使用，不影响 periodSet
                    Set<String> allPeriodSet = new LinkedHashSet<>(periods.size());
                    for (String p : periods) {
                        // 将传入的期间 key（如 "2024.12"）解析为实际年/期间维度成员，
                        // 用于在 pivot 时匹配数据行中的期间 key
                        String realKey = resolvePeriodKey(periodDimInfo, p);
                        if (realKey != null) {
                            periodSet.add(realKey);
                            // allPeriodSet keeps the caller's raw key rather than the resolved one
                            // because buildPeriodFilters resolves each key again through
                            // getPeriodFilter; periodSet keeps the resolved key because it is
                            // matched against the raw member codes in data rows.
                            allPeriodSet.add(p);
                            if (needPivot) {
                                // 推导同比/环比来源期间并加入过滤集合（原始期间 key 格式）
                                if (hasYoy) {
                                    // The derived source period is added only to the filter set,
                                    // so the query also fetches the comparison rows; a null result
                                    // adds nothing, and sources are derived only when the pivot
                                    // will actually use them.
                                    String yoy = EpicPeriodUtil.deriveYoyPeriod(p);
                                    if (yoy != null) {
                                        allPeriodSet.add(yoy);
                                    }
                                }
                                if (hasQoq) {
                                    String qoq = EpicPeriodUtil.deriveQoqPeriod(p);
                                    if (qoq != null) {
                                        allPeriodSet.add(qoq);
                                    }
                                }
                            }
                        }
                    }
                    // buildPeriodFilters returns either an empty list or a list with one filter
                    // that ORs together the conditions for each period.
                    List<QFilter> periodFilters = buildPeriodFilters(indicator, new ArrayList<>(allPeriodSet));
                    allFilters.addAll(periodFilters);
                    // 若所有期间均无法解析（如对应维度不在该指标中），直接返回空结果，避免执行无效查询
                    if (periodSet.isEmpty()) {
                        // The empty result keeps the same field layout as a normal pivot result,
                        // dimFields followed by measureFields, and returns before any data set is
                        // opened, so there is nothing to close.
                        QueryResult result = new QueryResult();
                        List<String> emptyFields = new ArrayList<>(dimFields);
                        emptyFields.addAll(measureFields);
                        result.setFields(emptyFields);
                        result.setValues(Collections.emptyList());
                        result.setShowUnit(showUnit);
                        return result;
                    }
                }
                // An empty filter list is turned into null before queryRecursive is called.
                List<QFilter> effectiveFilters = allFilters.isEmpty() ? null : allFilters;
                // 主查询：返回原始行，dimFields 中年/期间字段为实际维度编码
                // 一次性读取全部数据，后续根据 needPivot 选择全量内存 PIVOT 或直接返回
                // 外层 try-finally 确保 dataSet 在每个代码路径（含异常）下均被关闭。
                DataSet dataSet = queryRecursive(indicator, dimFields, effectiveFilters, 0);
                // The data set built below has the dimFields columns in order followed by one
                // value column at index dimFields.size(); the heap, direct and pivot paths all
                // read the value from that position.
                try {
                    // 读取最大查询数据条数配置，未配置或不大于 0 时默认 1000
                    // maxCount falls back to 1000 when the parameter is unset or not positive. It
                    // bounds only the ordered non-pivot path.
                    int maxCount = LongUtil.toLong(EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.INDICATOR_QUERY_DATA_COUNT.getNumber())).intValue();
                    // Example: topN 50 with maxCount 1000 gives a heap of 50; topN 0 gives a heap
                    // of 1000, so an ordered query without a pivot never returns more than
                    // maxCount rows.
                    if (maxCount <= 0) {
                        maxCount = 1000;
                    }
                    // 预解析度量过滤条件
                    final boolean hasMeasureFilter = measureQFilters != null && !measureQFilters.isEmpty();
                    // 预解析排序条件
                    final boolean hasOrderBy = orderBys != null && !orderBys.isEmpty();
                    // 维度字段编码 → AnalysisDim 映射（用于批量转换成员信息）
                    Map<String, AnalysisDim> dimMap = indicator.getDimlist().stream()
                            .collect(Collectors.toMap(AnalysisDim::getNumber, dim -> dim, (a, b) -> a));
                    {
                        // 排序字段校验：必须属于 measureFields 或 dimFields
                        if (hasOrderBy) {
                            // An order-by field must be one of the requested value types or one of
                            // the dimension fields, so a placeholder name or a field outside the
                            // output is rejected before any row is read.
                            for (IndicatorOrderBy ob : orderBys) {
                                String obField = ob.getField();
                                if (!measureFields.contains(obField) && !dimFields.contains(obField)) {
                                    throw new KDBizException(String.format(
                                            ResManager.loadKDString("排序字段“%s”不在查询字段列表中。",
                                                    "IndicatorQueryServiceHelper_2", "epm-epic-business", new Object[0]),
                                            obField));
                                }
                            }
                        }
                        // showUnit is set on every result path, including the empty early return
                        // above.
                        QueryResult output = new QueryResult();
                        output.setShowUnit(showUnit);
                        // 堆场景：不需要 pivot + hasOrderBy
                        // 固定容量堆（容量=topN 与 maxCount 的较小值，无 topN 时=maxCount），流式遍历，避免全量占用内存
                        if (!needPivot && hasOrderBy) {
                            // 预解析排序字段索引（避免 lambda 内重复 indexOf）
                            int orderSize = orderBys.size();
                            // In the heap path every value-type order key reads the single raw
                            // value column, whichever value type it names; dimension keys use
                            // their own position in dimFields.
                            int[] obColIdx = new int[orderSize];
                            boolean[] obIsMeasure = new boolean[orderSize];
                            for (int i = 0; i < orderSize; i++) {
                                obIsMeasure[i] = ValueTypeEnum.getByValue(orderBys.get(i).getField()) != null;
                                obColIdx[i] = obIsMeasure[i]
                                        ? dimFields.size()  // 度量字段为维度列之后的原始值列
                                        : dimFields.indexOf(orderBys.get(i).getField());
                            }
                            // 比较器：按 orderBys 中每个字段逐级比较
                            // 两侧均 null 时返回 0；一侧 null 时 null 视为最大，
                            // 升序时排末尾，降序时因取反排在前面。
                            Comparator<Object[]> heapCmp = (rowA, rowB) -> {
                                // Keys are compared in orderBys order, and a later key only
                                // decides between rows that tie on all earlier keys. Example:
                                // [amount desc, org asc] orders rows with equal amounts by org
                                // code.
                                for (int k = 0; k < orderSize; k++) {
                                    int col = obColIdx[k];
                                    boolean asc = orderBys.get(k).isAsc();
                                    int cmp;
                                    if (obIsMeasure[k]) {
                                        // toBigDecimal turns unparsable cells into null, so they
                                        // take the same place in the order as missing values.
                                        BigDecimal av = toBigDecimal(col < rowA.length ? rowA[col] : null);
                                        BigDecimal bv = toBigDecimal(col < rowB.length ? rowB[col] : null);
                                        if (av == null && bv == null) {
                                            cmp = 0;
                                        } else if (av == null) {
                                            cmp = 1;
                                        } else if (bv == null) {
                                            cmp = -1;
                                        } else {
                                            cmp = av.compareTo(bv);
                                        }
                                    } else {
                                        // Dimension columns still hold raw codes here. The cast
                                        // expects strings, which is why convertMembers runs only
                                        // after the sort.
                                        String as = col < rowA.length && rowA[col] != null ? (String) rowA[col] : null;
                                        String bs = col < rowB.length && rowB[col] != null ? (String) rowB[col] : null;
                                        if (as == null && bs == null) {
                                            cmp = 0;
                                        } else if (as == null) {
                                            cmp = 1;
                                        } else if (bs == null) {
                                            cmp = -1;
                                        } else {
                                            cmp = as.compareTo(bs);
                                        }
                                    }
                                    if (cmp != 0) return asc ? cmp : -cmp;
                                }
                                return 0;
                            };
                            // 堆容量 = min(topN, maxCount)（有限制）或 maxCount（无限制），减少内存占用
                            int heapLimit = (topN > 0) ? Math.min(topN, maxCount) : maxCount;
                            // 反向比较器的堆：堆顶是当前保留行中排序最靠后的一条
                            PriorityQueue<Object[]> heap = new PriorityQueue<>(heapLimit + 1, heapCmp.reversed());
                            // 堆场景下所有度量过滤条件均直接对原始值列流式应用
                            final List<IndicatorFilter> streamFiltersForHeap = hasMeasureFilter ? measureQFilters : null;
                            // 度量字段在 dataSet 中的原始列下标
                            final int originalColIdxForHeap = dimFields.size();
                            // The heap uses the reversed comparator, so peek returns the worst row
                            // kept so far. A new row replaces it only when it is strictly better,
                            // so ties keep the earlier row. Example: limit 2, ascending, stream 5,
                            // 3, 4: after 5 and 3 the top is 5; 4 beats 5 and replaces it, leaving
                            // {3, 4}.
                            while (dataSet.hasNext()) {
                                // The values array from each row becomes the stored result row and
                                // is later overwritten in place with the rounded value and with
                                // member objects.
                                Object[] values = ((AbstractRow) dataSet.next()).values();
                                // 流式度量过滤：直接比较原始值
                                if (streamFiltersForHeap != null) {
                                    BigDecimal rowVal = toBigDecimal(values[originalColIdxForHeap]);
                                    boolean pass = true;
                                    for (IndicatorFilter mf : streamFiltersForHeap) {
                                        if (!matchMeasure(rowVal, mf.getQcp(), toBigDecimal(mf.getValue()))) {
                                            pass = false;
                                            break;
                                        }
                                    }
                                    if (!pass) {
                                        continue;
                                    }
                                }
                                // Until the heap is full, every row that passes the filters is
                                // kept whatever its order.
                                if (heap.size() < heapLimit) {
                                    heap.offer(values);
                                } else if (heapCmp.compare(values, heap.peek()) < 0) {
                                    // 新元素比堆顶（当前最差）更优，替换堆顶
                                    heap.poll();
                                    heap.offer(values);
                                }
                            }
                            // 堆中的值提取到 heapList（乱序，需 sort 一次，总量 <= heapLimit 条）
                            List<Object[]> heapList = new ArrayList<>(heap);
                            // topN 截断由堆容量保证，无需再次 subList 截取
                            heapList.sort(heapCmp);
                            // 计算 EPM_ORIGINAL 类型精度处理
                            int dimSize = dimFields.size();
                            // The order was decided on full-precision raw values; rounding to the
                            // indicator precision happens only afterwards, with no comparison
                            // values, through the EPM_ORIGINAL rule.
                            for (Object[] row : heapList) {
                                row[dimSize] = IndicatorValueUtil.calcValueType(ValueTypeEnum.EPM_ORIGINAL.getValue(), toBigDecimal(row[dimSize]), null, null, precision);
                            }
                            // 成员信息转换
                            convertMembers(heapList, dimFields, dimMap);
                            // Only one value column exists in this path, so the output holds
                            // dimFields plus the first requested value type.
                            List<String> heapFields = new ArrayList<>(dimFields);
                            heapFields.add(measureFields.get(0));
                            output.setValues(heapList);
                            output.setFields(heapFields);
                            return output;
                        }
                        // 非堆场景：流式读取（边读边过滤），dataList 只存匹配行
                        // dataList 行数达到硬限制（100000）时抛异常。
                        final int HARD_CAP = 100000;
                        // Unlike the heap path, this path keeps every row that passes the streamed
                        // filters, up to the hard cap below.
                        List<Object[]> dataList = new ArrayList<>(1000);

                        // 非 pivot 场景下，EPM_ORIGINAL 类度量过滤可在 while 循环内直接比较原始值；
                        // 其余过滤项（以及 pivot 场景下的全部过滤项）延迟到后续管道。
                        List<IndicatorFilter> streamFilters = null;
                        // By default every measure filter is deferred; it is narrowed below only
                        // when there is no pivot and at least one filter can run on the raw
                        // column.
                        List<IndicatorFilter> postFilters = measureQFilters;   // 无法流式处理的过滤；null 表示无
                        // The raw value column equals EPM_ORIGINAL only without pivot. With pivot,
                        // every filter waits for the computed columns.
                        if (hasMeasureFilter && !needPivot) {
                            // 按值类型分流
                            //   stream：EPM_ORIGINAL（原始值可直接比较）
                            //   post  ：其他类型
                            List<IndicatorFilter> canStream = new ArrayList<>();
                            List<IndicatorFilter> cannotStream = new ArrayList<>();
                            // Example without a pivot: [EPM_ORIGINAL > 0, someOtherType < 5]
                            // splits into a streamed [EPM_ORIGINAL > 0] and a deferred
                            // [someOtherType < 5]. A deferred filter whose value type is not the
                            // first measure field finds no column in applyMeasureFilters and is
                            // skipped there.
                            for (IndicatorFilter mf : measureQFilters) {
                                if (ValueTypeEnum.EPM_ORIGINAL.getValue().equals(mf.getField())) {
                                    canStream.add(mf);
                                } else {
                                    cannotStream.add(mf);
                                }
                            }
                            // When at least one filter streams, postFilters becomes the rest, or
                            // null if nothing remains.
                            if (!canStream.isEmpty()) {
                                streamFilters = canStream;
                                postFilters = cannotStream.isEmpty() ? null : cannotStream;
                            }
                            // canStream 为空时：所有过滤项均无法流式处理，streamFilters 保持 null，
                            // 后续仍使用 measureQFilters（指向原始列表）做最终校验，语义不变
                        }

                        // The raw value column follows the dimension columns, as built by the base
                        // aggregate or by the calculated-indicator map.
                        int originalColIdx = dimFields.size(); // 度量字段在 dataSet 中的原始列下标
                        final List<IndicatorFilter> finalStreamFilters = streamFilters;
                        // The cap is checked before each row is read. Exactly 100000 kept rows
                        // with no further rows succeeds, while a 100001st row waiting in the data
                        // set throws, even if that row would have failed the filters.
                        while (dataSet.hasNext()) {
                            // 硬限制检查：超过 100000 直接抛异常
                            if (dataList.size() >= HARD_CAP) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("一次查询仅支持查询%s条数据，请缩小查询范围。",
                                                "IndicatorQueryServiceHelper_4", "epm-epic-business", new Object[0]),
                                        HARD_CAP));
                            }
                            Object[] values = ((AbstractRow) dataSet.next()).values();
                            // 流式度量过滤：仅对 EPM_ORIGINAL 类直接比较原始值
                            if (finalStreamFilters != null) {
                                // A null or unparsable raw value makes matchMeasure pass only for
                                // the != operator.
                                BigDecimal rowVal = toBigDecimal(values[originalColIdx]);
                                boolean pass = true;
                                for (IndicatorFilter mf : finalStreamFilters) {
                                    if (!matchMeasure(rowVal, mf.getQcp(), toBigDecimal(mf.getValue()))) {
                                        pass = false;
                                        break;
                                    }
                                }
                                if (!pass) {
                                    continue;
                                }
                            }
                            dataList.add(values);
                        }
                        // postFilters 替代原 measureQFilters，已在流式阶段处理的条件已从中剔除。
                        final List<IndicatorFilter> effectiveMeasureQFilters = postFilters;
                        // 不需要同比/环比的查询：跳过 pivot，直接过滤、成员转换、截断
                        if (!needPivot) {
                            // The single value column is labelled with the first requested value
                            // type, and its values are rounded with the EPM_ORIGINAL rule below.
                            List<String> noPivotFields = new ArrayList<>(dimFields);
                            noPivotFields.add(measureFields.get(0));
                            // applyMeasureFilters returns the same list unchanged when there are
                            // no deferred filters.
                            List<Object[]> filteredList = applyMeasureFilters(dataList, noPivotFields, effectiveMeasureQFilters);
                            // Members are looked up for every filtered row, before topN cuts the
                            // list.
                            convertMembers(filteredList, dimFields, dimMap);
                            // topN <= 0 视为无限制，不截断
                            if (topN > 0 && filteredList.size() > topN) {
                                // subList returns a view of the filtered list, and the rounding
                                // loop below writes through it into the kept rows.
                                filteredList = filteredList.subList(0, topN);
                            }
                            output.setValues(filteredList);
                            output.setFields(noPivotFields);

                            // 在限制行数后对实际返回行计算 EPM_ORIGINAL 精度四舍五入，
                            // 过滤阶段使用全精度值，仅最终展示值按指标精度舍入（默认 2 位）。
                            int dimSize = dimFields.size();
                            // Filtering above compared full-precision values, so a row whose value
                            // rounds up to a threshold can still have been excluded.
                            for (Object[] row : filteredList) {
                                row[dimSize] = IndicatorValueUtil.calcValueType(ValueTypeEnum.EPM_ORIGINAL.getValue(), toBigDecimal(row[dimSize]), null, null, precision);
                            }

                            return output;
                        }
                        // =====================================================
                        // 需要同比/环比 pivot：先聚合，再计算，最后过滤+排序+TopN截断
                        // =====================================================
                        final int dimCount = dimFields.size();
                        // Step 1：聚合
                        // 业务键：排除时间字段后的非时间维度字段。
                        // 每条数据行按业务键 + periodKey 独立存储，天然按期间聚合：
                        //   期间 2024.12 → key "2024.12"，期间 2023.12 → key "2023.12"，各自独立。

                        // bizKey -> (periodKey -> 原值)
                        Map<ArrayKey, Map<String, BigDecimal>> bizPeriodValueMap = new HashMap<>();
                        // periodKey -> bizKey -> 原始行（作为维度列来源）
                        Map<String, Map<ArrayKey, Object[]>> periodBizRowMap = new HashMap<>();
                        // 用于维护基期插入顺序
                        Set<String> basePeriodKeySet = new LinkedHashSet<>(); // periodKey 插入顺序
                        // The insertion order of business keys decides the order of rows within
                        // each base period in the pivot output.
                        Set<ArrayKey> seenBizKeys = new LinkedHashSet<>(dataList.size());

                        for (Object[] row : dataList) {
                            // The period key is built from the raw member codes in the row, which
                            // is why periodSet holds resolved member keys rather than the caller's
                            // own keys.
                            String periodKey = extractPeriodKey(row, yearColIdx, periodColIdx);

                            // Each business key holds the non-time dimension values as strings in
                            // dimFields order; a null cell stays null inside the key.
                            String[] keyData = new String[bizColIndexes.size()];
                            for (int i = 0; i < bizColIndexes.size(); i++) {
                                int idx = bizColIndexes.get(i);
                                Object v = idx < row.length ? row[idx] : null;
                                keyData[i] = v == null ? null : v.toString();
                            }
                            ArrayKey bizKey = ArrayKey.from(keyData);

                            // put overwrites, so if two rows share a business key and a period,
                            // the later value wins, while putIfAbsent below keeps the earlier row
                            // as that pair's dimension source.
                            BigDecimal rowVal = row.length > dimCount ? toBigDecimal(row[dimCount]) : null;
                            // 同比/环比来源期间行（如 2023.12）也需加入 bizPeriodValueMap，
                            // 以便后续同比/环比计算能读取来源期间的原始值；
                            // 但这些行不属于正式区查询期间，不应出现在最终结果中，故不加入 basePeriodKeySet。
                            bizPeriodValueMap
                                    .computeIfAbsent(bizKey, k -> new HashMap<>())
                                    .put(periodKey, rowVal);
                            periodBizRowMap
                                    .computeIfAbsent(periodKey, k -> new HashMap<>())
                                    .putIfAbsent(bizKey, row);
                            // Every business key is recorded, including keys seen only in
                            // comparison-source periods; those produce no output unless they also
                            // have a base-period value.
                            seenBizKeys.add(bizKey);
                            // basePeriodKeySet 仅收录正式区查询期间
                            if (periodSet == null) {
                                // 无期间过滤：所有期间均视为正式区
                                basePeriodKeySet.add(periodKey);
                            } else {
                                // .NN 格式（如 ".07"）直接用 endsWith 匹配；
                                // 普通格式（如 "2025.07"）用 equals 或 "key." 前缀匹配，防止 "2025" 误匹配 "20250.07"
                                boolean matched = false;
                                // Example with periodSet {"2025.07"}: "2025.07" matches by
                                // equality and "2025.070" does not match. With {".07"}, "2025.07"
                                // matches through endsWith. With {"2025"}, "2025.07" matches
                                // through the "2025." prefix, but "20250.07" does not.
                                for (String np : periodSet) {
                                    if (np.startsWith(".") ? periodKey.endsWith(np) : (periodKey.equals(np) || periodKey.startsWith(np + "."))) {
                                        matched = true;
                                        break;
                                    }
                                }
                                // Periods that only supply comparison values, such as a
                                // year-earlier source, never become base periods, so they feed
                                // calculations but never appear as output rows.
                                if (matched) {
                                    basePeriodKeySet.add(periodKey);
                                }
                            }
                        }

// Step 2：按期间顺序计算同比/环比，直接输出 pivot 后的 Object[] 行
                        List<ArrayKey> orderedBizKeys = new ArrayList<>(seenBizKeys);
                        List<Object[]> pivotValues = new ArrayList<>();

                        // Base periods are visited in the order they first appear in the data, not
                        // in the caller's periods order; output is grouped by base period and then
                        // by business key.
                        for (String basePeriod : basePeriodKeySet) {
                            // Source keys are derived from the base key, which is made of raw
                            // member codes, and they are looked up in the same maps; a null
                            // derivation leaves the comparison value null.
                            String yoyKey = hasYoy ? EpicPeriodUtil.deriveYoyPeriod(basePeriod) : null;
                            String qoqKey = hasQoq ? EpicPeriodUtil.deriveQoqPeriod(basePeriod) : null;

                            // 维度字段来源选择：
                            // 优先使用基期本身的行；若缺失，再尝试同比/环比来源期间行；
                            // 若仍缺失，则该记录无法构成合法维度 source，跳过整条 pivot 结果。
                            Map<ArrayKey, Object[]> baseRowMap = periodBizRowMap.getOrDefault(basePeriod, Collections.emptyMap());
                            // Missing keys give empty maps, so the lookups below never need null
                            // checks.
                            Map<ArrayKey, Object[]> yoyRowMap = yoyKey != null ? periodBizRowMap.getOrDefault(yoyKey, Collections.emptyMap()) : Collections.emptyMap();
                            Map<ArrayKey, Object[]> qoqRowMap = qoqKey != null ? periodBizRowMap.getOrDefault(qoqKey, Collections.emptyMap()) : Collections.emptyMap();

                            for (ArrayKey bizKey : orderedBizKeys) {
                                Map<String, BigDecimal> bizValMap = bizPeriodValueMap.getOrDefault(bizKey, Collections.emptyMap());

                                // Skipped both when the business key has no row in this period and
                                // when that row's value was null or unparsable, because the map
                                // stores null in either case.
                                BigDecimal baseVal = bizValMap.get(basePeriod);
                                if (baseVal == null) {
                                    continue;
                                }

                                // 选择维度来源行：优先基期本身，否则找同比/环比来源期间
                                Object[] dimSourceRow = baseRowMap.get(bizKey);
                                if (dimSourceRow == null) {
                                    dimSourceRow = yoyRowMap.get(bizKey);
                                }
                                if (dimSourceRow == null) {
                                    dimSourceRow = qoqRowMap.get(bizKey);
                                }
                                if (dimSourceRow == null) {
                                    // 三层来源期间均无法提供合法维度字段，跳过该记录，避免输出半有效行
                                    continue;
                                }

                                // A missing source period or source value gives null here, and
                                // calcValueType receives that null as the comparison value.
                                BigDecimal yoyVal = yoyKey != null ? bizValMap.get(yoyKey) : null;
                                BigDecimal qoqVal = qoqKey != null ? bizValMap.get(qoqKey) : null;

                                // Each pivot row holds the dimension columns followed by one
                                // column per requested value type, in measureFields order.
                                Object[] newRow = new Object[dimCount + measureFields.size()];

                                // 填充维度字段（复制来源行的原始值，成员转换在后续步骤进行）
                                for (int i = 0; i < dimCount; i++) {
                                    // The year and period cells are copied from the source row, so
                                    // they hold the base period's codes.
                                    newRow[i] = i < dimSourceRow.length ? dimSourceRow[i] : null;
                                }

                                // 计算并填充度量列
                                for (int i = 0; i < measureFields.size(); i++) {
                                    // Each value type gets only the comparison value it uses.
                                    // Example: [EPM_ORIGINAL, a year-on-year type] gives
                                    // calcValueType(original, base, null, null) and
                                    // calcValueType(yoyType, base, yoyVal, null), both rounded to
                                    // the indicator precision.
                                    String vt = measureFields.get(i);
                                    ValueTypeEnum vtEnum = ValueTypeEnum.getByValue(vt);
                                    newRow[dimCount + i] = IndicatorValueUtil.calcValueType(
                                            vt,
                                            baseVal,
                                            vtEnum != null && vtEnum.isYoy() ? yoyVal : null,
                                            vtEnum != null && vtEnum.isQoq() ? qoqVal : null,
                                            precision);
                                }
                                // Rows are collected in base-period then business-key order, which
                                // is the order the stable sort below falls back on for ties.
                                pivotValues.add(newRow);
                            }
                        }

// Step 3：后置度量过滤 + 排序 + TopN
                        List<String> pivotFields = new ArrayList<>(dimFields);
                        // Unlike the direct path, every requested value type has its own column
                        // here, so measure filters and order keys can name any of them.
                        pivotFields.addAll(measureFields);

                        // pivot 场景下的度量过滤统一在 PIVOT 完成后执行
                        pivotValues = applyMeasureFilters(pivotValues, pivotFields, effectiveMeasureQFilters);

                        // This must run before convertMembers. The comparator casts
                        // dimension values to String, and convertMembers replaces them with
                        // EpicSimpleMember objects. Measure columns here were already rounded by
                        // calcValueType.
                        applyOrderBy(pivotValues, pivotFields, orderBys);

                        // pivot 场景下 topN <= 0 视为无限制，不截断
                        if (topN > 0 && pivotValues.size() > topN) {
                            // subList returns a view over the sorted list; convertMembers then
                            // converts only the rows that are kept.
                            pivotValues = pivotValues.subList(0, topN);
                        }
                        // pivot 场景下对最终展示的成员转换为 EpicSimpleMember
                        convertMembers(pivotValues, dimFields, dimMap);

                        // Rounding already happened inside calcValueType, so pivot rows are not
                        // rounded again.
                        output.setValues(pivotValues);
                        output.setFields(pivotFields);
                        return output;
                    }

                } finally {
                    // This runs on every return inside the try block, including the heap and
                    // direct paths, and also when an exception is thrown.
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
        } catch (Exception ex) {
            // Only the message survives the rethrow; the original exception type and stack trace
            // are not attached to the new exception.
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 后过滤：对数据行应用度量值过滤条件。
     * 过滤字段不在 fields 中的条件被忽略。
     *
     * @param rows          数据行（维度列 + 度量列）
     * @param fields        字段列表（dimFields + measureFields）
     * @param measureFilters 度量值过滤条件
     * @return 过滤后的数据行
     */
    private List<Object[]> applyMeasureFilters(List<Object[]> rows, List<String> fields, List<IndicatorFilter> measureFilters) {
        // When there is nothing to do, the input list itself is returned, not a copy.
        if (measureFilters == null || measureFilters.isEmpty() || rows == null || rows.isEmpty()) {
            return rows;
        }
        // 预解析每条 filter 在 row 中的列索引，避免每行重复 indexOf 查找
        int[] filterColIdxArr = new int[measureFilters.size()];
        for (int i = 0; i < measureFilters.size(); i++) {
            // indexOf finds the first matching field; a filter on a field that is not in the list
            // gets -1 and is ignored for every row.
            filterColIdxArr[i] = fields.indexOf(measureFilters.get(i).getField());
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            boolean pass = true;
            for (int fi = 0; fi < measureFilters.size(); fi++) {
                IndicatorFilter mf = measureFilters.get(fi);
                int colIdx = filterColIdxArr[fi];
                // An ignored filter neither passes nor fails a row; only the filters that resolve
                // to a column take part.
                if (colIdx < 0 || colIdx >= row.length) {
                    continue;
                }
                // Both values go through toBigDecimal, so a filter value given as the string "100"
                // compares numerically with a BigDecimal cell.
                BigDecimal rowVal = toBigDecimal(row[colIdx]);
                BigDecimal filterVal = toBigDecimal(mf.getValue());
                // Filters are combined with AND: the first one that fails drops the row, and the
                // rest are not checked.
                if (!matchMeasure(rowVal, mf.getQcp(), filterVal)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 判断度量值（BigDecimal）是否满足操作符
     * 支持符号：= / != / > / >= / < / <=
     */
    private boolean matchMeasure(BigDecimal rowVal, String qcp, BigDecimal filterVal) {
        // Example: a missing row value passes "!= 5" but fails "= 5", "> 5" and every other
        // comparison.
        if (rowVal == null) {
            // 无度量值时仅 != 视为匹配
            return "!=".equals(qcp);
        }
        // An unparsable filter value fails every operator, including !=, whenever the row has a
        // value.
        if (filterVal == null) {
            return false;
        }
        // compareTo ignores scale, so 1.0 and 1.00 satisfy =; equals would treat them as
        // different.
        int cmp = rowVal.compareTo(filterVal);
        switch (qcp) {
            case "=":
                return cmp == 0;
            case "!=":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            // Operators such as in or like are rejected here, unlike dimension filters, which
            // accept in.
            default:
                throw new KDBizException(String.format(
                        ResManager.loadKDString("度量值过滤不支持的操作符：%s", "IndicatorQueryService_11", "epm-epic-business", new Object[0]), qcp));
        }
    }

    /**
     * 应用排序条件到结果列表（原地排序）。
     * dimension 字段：按字符串值对比；measure 字段：按 BigDecimal 对比。
     * 两类字段的 null 均视为最大（asc 时排末尾，desc 时排前面）。
     */
    private void applyOrderBy(List<Object[]> rows, List<String> fields, List<IndicatorOrderBy> orderBys) {
        // Nothing is sorted for zero or one row, or when no order is given.
        if (orderBys == null || orderBys.isEmpty() || rows == null || rows.size() <= 1) {
            return;
        }
        // 预解析每条 orderBy 的字段索引与是否 measure 标志，避免 lambda 内重复比较
        int size = orderBys.size();
        int[] colIdxArr = new int[size];
        boolean[] isMeasureArr = new boolean[size];
        for (int i = 0; i < size; i++) {
            IndicatorOrderBy ob = orderBys.get(i);
            isMeasureArr[i] = ValueTypeEnum.getByValue(ob.getField()) != null;
            // A field that is not in the list gets -1 and is skipped inside the comparator, so it
            // never affects the order.
            colIdxArr[i] = fields.indexOf(ob.getField());
        }
        // List.sort of objects is stable, so rows that tie on every key keep the order they had
        // before the sort.
        rows.sort((rowA, rowB) -> {
            for (int k = 0; k < size; k++) {
                int colIdx = colIdxArr[k];
                if (colIdx < 0) {
                    continue;
                }
                boolean asc = orderBys.get(k).isAsc();
                Object av = colIdx < rowA.length ? rowA[colIdx] : null;
                Object bv = colIdx < rowB.length ? rowB[colIdx] : null;

                int cmp;
                // In the pivot path these measure cells are already rounded values from
                // calcValueType, so rows that differ only beyond the precision sort as equal.
                if (isMeasureArr[k]) {
                    BigDecimal ad = toBigDecimal(av);
                    BigDecimal bd = toBigDecimal(bv);
                    // 度量字段两侧均 null 时返回 0（相等）
                    if (ad == null && bd == null) {
                        cmp = 0;
                    } else if (ad == null) {
                        cmp = 1;
                    } else if (bd == null) {
                        cmp = -1;
                    } else {
                        cmp = ad.compareTo(bd);
                    }
                } else {
                    // Dimension codes are compared as plain strings, so "10" sorts before "9".
                    String as = av == null ? null : (String) av;
                    String bs = bv == null ? null : (String) bv;
                    // 维度字段两侧均 null 时返回 0（相等）；
                    //   一侧 null 时视为最大：
                    //   asc（升序）：null → 1，排末尾；
                    //   desc（降序）：乘以 -1，null → -1，排前面。
                    if (as == null && bs == null) {
                        cmp = 0;
                    } else if (as == null) {
                        cmp = 1;
                    } else if (bs == null) {
                        cmp = -1;
                    } else {
                        cmp = as.compareTo(bs);
                    }
                }

                if (cmp != 0) {
                    return asc ? cmp : -cmp;
                }
            }
            return 0;
        });
    }

    /**
     * 将 dataList 中维度字段的编码字符串批量转换为 {@link EpicSimpleMember}。
     * 找不到对应成员时以编码构造 id 为 0 的成员。
     *
     * @param dataList 原始查询结果行（维度列直接原地替换）
     * @param fields   原始维度字段名列表
     * @param dimMap   维度字段名 → AnalysisDim 映射
     */
    private void convertMembers(List<Object[]> dataList,
                                List<String> fields,
                                Map<String, AnalysisDim> dimMap) {
        // Rows are changed in place; an empty list needs no member lookup.
        if (dataList.isEmpty()) {
            return;
        }
        // 预构建维度索引：跳过无效维度，避免循环内重复查找
        int[] refCols = new int[fields.size()];
        AnalysisDim[] refDims = new AnalysisDim[fields.size()];
        int refCount = 0;
        // Fields with no matching analysis dimension, or with dimension id 0, are skipped and keep
        // their raw codes.
        for (int i = 0; i < fields.size(); i++) {
            AnalysisDim dim = dimMap.get(fields.get(i));
            if (dim == null || dim.getDimensionId() == 0) {
                continue;
            }
            refCols[refCount] = i;
            refDims[refCount] = dim;
            refCount++;
        }
        if (refCount == 0) {
            return;
        }
        // 收集每个维度 ID 对应的成员编码
        Map<Long, Set<String>> dimMemberMap = new HashMap<>(refCount * 2);
        for (int r = 0; r < refCount; r++) {
            int col = refCols[r];
            Set<String> numbers = dimMemberMap.computeIfAbsent(
                    refDims[r].getDimensionId(), k -> new HashSet<>(16));
            // Only non-null codes are collected, and the set removes duplicates across rows.
            for (Object[] data : dataList) {
                if (col < data.length && data[col] != null) {
                    numbers.add(data[col].toString());
                }
            }
        }
        // 一次性批量查询所有维度成员
        Map<Long, Map<String, EpicSimpleMember>> simpleMembers =
                EpicMemberServiceHelper.get().getSimpleMembers(dimMemberMap);
        // 替换维度字段值为 EpicSimpleMember（利用预构建的索引，O(1) 查找）
        for (Object[] data : dataList) {
            // A single batch lookup serves every row; each cell is then resolved through the
            // per-dimension map by its code.
            for (int r = 0; r < refCount; r++) {
                int col = refCols[r];
                if (col < data.length && data[col] != null) {
                    String number = data[col].toString();
                    Map<String, EpicSimpleMember> memberMap = simpleMembers.get(refDims[r].getDimensionId());
                    EpicSimpleMember member = memberMap != null ? memberMap.get(number) : null;
                    // A code with no matching member still becomes an EpicSimpleMember, built from
                    // the code with id 0, so every non-null cell of a converted column holds a
                    // member object.
                    data[col] = member != null ? member : new EpicSimpleMember(0L, number, number);
                }
            }
        }
    }

    /**
     * 从线程缓存获取指标的年维度和期间维度 AnalysisDim 信息。
     * p1 == null 表示无年维度；p2 == null 表示无期间维度。
     */
    private Pair<AnalysisDim, AnalysisDim> getPeriodDimInfo(Indicator indicator) {
        // Keyed by indicator id within the current thread, so later changes to the same
        // indicator's dimension list are not seen by later calls on that thread.
        return ThreadCache.get("getPeriodDimInfo" + indicator.getId(), () -> {
            List<AnalysisDim> dimlist = indicator.getDimlist();
            Set<Long> refDimSet = dimlist.stream()
                    .map(AnalysisDim::getDimensionId)
                    .collect(Collectors.toSet());
            // One query loads every dimension the indicator refers to; the dimension type decides
            // whether it is the year or the period dimension.
            List<EpicDimension> dimensions = EpicDimensionServiceHelper.get()
                    .find(new QFilter("id", "in", refDimSet));
            Map<Long, EpicDimension> dimMap = dimensions.stream()
                    .collect(Collectors.toMap(EpicDimension::getId, o -> o, (o1, o2) -> o1));
            AnalysisDim yearDim = null;
            AnalysisDim periodDim = null;
            for (AnalysisDim analysisDim : dimlist) {
                EpicDimension dimension = dimMap.get(analysisDim.getDimensionId());
                // Analysis dimensions whose dimension record is not found are ignored; if several
                // have the year or period type, the last one in dimlist wins.
                if (dimension == null) {
                    continue;
                }
                if (DimTypeEnum.Year.getValue().equals(dimension.getDimType())) {
                    yearDim = analysisDim;
                } else if (DimTypeEnum.Period.getValue().equals(dimension.getDimType())) {
                    periodDim = analysisDim;
                }
            }
            return new Pair<>(yearDim, periodDim);
        });
    }

    /**
     * 将期间字符串列表转换为 QFilter OR 组合。
     * 每个期间生成一个过滤条件（年和期间均提供时按 AND 组合），各期间之间用 OR 组合。
     * 如果指标中既没有年维度也没有期间维度，返回空列表，不添加期间过滤。
     */
    private List<QFilter> buildPeriodFilters(Indicator indicator, List<String> periods) {
        // An empty list adds no period filter, the same as when the indicator has no time
        // dimension.
        if (periods == null || periods.isEmpty()) {
            return Collections.emptyList();
        }
        Pair<AnalysisDim, AnalysisDim> periodDimInfo = getPeriodDimInfo(indicator);
        if (periodDimInfo.p1 == null && periodDimInfo.p2 == null) {
            return Collections.emptyList();
        }
        List<QFilter> orList = new ArrayList<>(periods.size());
        for (String period : periods) {
            // Periods that cannot be resolved are dropped; if none resolve, an empty list is
            // returned.
            QFilter filter = getPeriodFilter(periodDimInfo, period);
            if (filter != null) {
                orList.add(filter);
            }
        }
        if (orList.isEmpty()) {
            return Collections.emptyList();
        }
        // Example: ["2024.12", "2023.12"] with both time dimensions gives (year = Y1 and period =
        // P1) or (year = Y2 and period = P2), where Y and P are the resolved members.
        return Collections.singletonList(QFBuilder.iterator2AllOr(orList, o -> o));
    }

    /**
     * 转换过滤条件（QCP 仅支持 in 或 =）
     */
    private List<QFilter> convertFilters(List<IndicatorFilter> indicatorFilters) {
        // Returns a new list, which is empty for null or empty input.
        List<QFilter> newFilters = new ArrayList<>(10);
        if (indicatorFilters == null || indicatorFilters.isEmpty()) {
            return newFilters;
        }
        for (IndicatorFilter filter : indicatorFilters) {
            String qcp = filter.getQcp();
            // Example: a filter with ">" on a dimension throws here, even if other filters are
            // valid.
            if (!("in".equals(qcp) || "=".equals(qcp))) {
                throw new KDBizException(ResManager.loadKDString("过滤条件QCP只能是in或=。", "IndicatorQueryServiceHelper_5", "epm-epic-business", new Object[0]));
            }
            // Field, operator and value are passed through unchanged; the caller has already
            // checked that the field is an analysis dimension.
            newFilters.add(new QFilter(filter.getField(), filter.getQcp(), filter.getValue()));
        }
        return newFilters;
    }

    /**
     * 将已拆分的期间维度信息和期间字符串转换为单个 QFilter
     *
     * @param periodDimInfo 期间维度信息（p1=年维度，p2=期间维度）
     * @param dateStr       期间字符串
     * @return QFilter，若找不到对应期间则返回 null
     */
    private QFilter getPeriodFilter(Pair<AnalysisDim, AnalysisDim> periodDimInfo, String dateStr) {
        boolean hasYearDim = periodDimInfo.p1 != null;
        boolean hasPeriodDim = periodDimInfo.p2 != null;
        // With both dimensions the position of the dot decides the form: "2024.12" filters year
        // and period, ".12" filters the period only, and "2024" filters the year only.
        if (hasYearDim && hasPeriodDim) {
            // 正常情况：字符串以"." 分隔年和期间
            int dotIdx = dateStr.indexOf('.');
            // Example: "2024.12" sends "2024" to getYearMember and "12" to getPeriodMember; if
            // either returns null, no filter is made for this period.
            if (dotIdx > 0) {
                String realYear = periodDimInfo.p1.getYearMember(dateStr.substring(0, dotIdx));
                String realPeriod = periodDimInfo.p2.getPeriodMember(dateStr.substring(dotIdx + 1));
                if (realYear == null || realPeriod == null) {
                    return null;
                }
                return new QFilter(periodDimInfo.p1.getNumber(), "=", realYear)
                        .and(periodDimInfo.p2.getNumber(), "=", realPeriod);
            } else if (dotIdx == 0) {
                // 以"." 开头：仅按期间维度过滤（如 ".01"）
                String realPeriod = periodDimInfo.p2.getPeriodMember(dateStr.substring(1));
                if (realPeriod == null) {
                    return null;
                }
                return new QFilter(periodDimInfo.p2.getNumber(), "=", realPeriod);
            } else {
                // 无"." 仅年字符串：仅按年维度过滤，跳过期间维度过滤
                String realYear = periodDimInfo.p1.getYearMember(dateStr);
                if (realYear == null) {
                    return null;
                }
                return new QFilter(periodDimInfo.p1.getNumber(), "=", realYear);
            }
        } else if (hasYearDim) {
            // 仅有年维度
            int dotIdx = dateStr.indexOf('.');
            // With only a year dimension, "2024.12" filters on "2024"; ".12" has its dot at
            // position 0, so the whole string ".12" is passed to getYearMember.
            String yearPart = dotIdx > 0 ? dateStr.substring(0, dotIdx) : dateStr;
            String realYear = periodDimInfo.p1.getYearMember(yearPart);
            if (realYear == null) {
                return null;
            }
            return new QFilter(periodDimInfo.p1.getNumber(), "=", realYear);
        } else if (hasPeriodDim) {
            // 仅有期间维度
            int dotIdx = dateStr.indexOf('.');
            // With only a period dimension, "2024.12" and ".12" both filter on "12", and a string
            // without a dot is used whole.
            String periodPart = dotIdx >= 0 ? dateStr.substring(dotIdx + 1) : dateStr;
            String realPeriod = periodDimInfo.p2.getPeriodMember(periodPart);
            if (realPeriod == null) {
                return null;
            }
            return new QFilter(periodDimInfo.p2.getNumber(), "=", realPeriod);
        }
        return null;
    }

    /**
     * 将用户传入的期间 key（如 "2024.12" 或 ".12" 或 "2024"）解析为实际年/期间维度成员组成的 key。
     * 缺少对应维度时保留原始部分。
     *
     * @param periodDimInfo 期间维度信息
     * @param np            原始期间 key（如 "2024.12"）
     * @return 转换后的期间 key，若解析失败则返回 null
     */
    private String resolvePeriodKey(Pair<AnalysisDim, AnalysisDim> periodDimInfo, String np) {
        // The result must match the form extractPeriodKey builds from raw row codes, so each part
        // is replaced by its real member code.
        int dotIdx = np.indexOf('.');
        if (dotIdx == 0) {
            // 以"." 开头：仅期间部分（如 ".01"）
            String periodPart = np.substring(1);
            // Example: ".12" gives "." plus the resolved period member; without a period dimension
            // it stays ".12".
            String realPeriod = periodDimInfo.p2 != null
                    ? periodDimInfo.p2.getPeriodMember(periodPart)
                    : periodPart;
            if (realPeriod == null) {
                return null;
            }
            return "." + realPeriod;
        } else if (dotIdx > 0) {
            // 正常格式："年.期间"
            String yearPart = np.substring(0, dotIdx);
            String periodPart = np.substring(dotIdx + 1);
            // A missing dimension keeps the caller's text for that part, so "2024.12" without a
            // year dimension gives "2024." plus the resolved period member.
            String realYear = periodDimInfo.p1 != null ? periodDimInfo.p1.getYearMember(yearPart) : yearPart;
            String realPeriod = periodDimInfo.p2 != null ? periodDimInfo.p2.getPeriodMember(periodPart) : periodPart;
            if (realYear == null || realPeriod == null) {
                return null;
            }
            return realYear + "." + realPeriod;
        } else {
            // 仅年（无"." ）：年维度查真实成员，期间维度无需处理
            return periodDimInfo.p1 != null ? periodDimInfo.p1.getYearMember(np) : np;
        }
    }

    /**
     * 指标查询（depth 达到 10 层抛异常）
     *
     * @param depth 递归深度
     */
    protected DataSet queryRecursive(Indicator indicator, List<String> selectFields, List<QFilter> qFilters, int depth) {
        // depth grows by one each time joinDataSet resolves a level of dependencies, so depths 0
        // to 9 run; an indicator chain that refers back to itself reaches 10 and fails here
        // instead of recursing forever.
        if (depth >= 10) {
            throw new KDBizException(ResManager.loadKDString("指标公式超过10层运算，请优化指标配置。", "IndicatorQueryService_5", "epm-epic-business", new Object[0]));
        }
        // Any type other than the calculated one, including an unknown type, is queried as a base
        // indicator.
        if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
            return queryCalcIndicator(indicator, selectFields, qFilters, depth);
        } else {
            return queryBaseIndicator(indicator, selectFields, qFilters);
        }
    }

    /**
     * 查询数据集合并
     *
     * @param depth        递归深度，防止循环引用导致栈溢出
     */
    protected DataSet joinDataSet(List<Indicator> indicators, List<String> selectFields, List<QFilter> qFilters, int depth) {
        // 中间数据集
        List<DataSet> dataSets = new ArrayList<>(indicators.size());
        // Results are folded left to right: the first dependency's data set becomes the left side,
        // and each later one is full-joined onto the running result. A single dependency is
        // returned as it is; the intermediates that fullJoinTwo collects are closed in the finally
        // block.
        try {
            DataSet dataSet = null;
            for (Indicator indicator : indicators) {
                // Each dependency is queried with the same select fields and filters, one level
                // deeper.
                DataSet right = queryRecursive(indicator, selectFields, qFilters, depth + 1);
                // 两两合并
                dataSet = dataSet == null ? right : fullJoinTwo(dataSet, right, selectFields, dataSets);
            }
            return dataSet;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        } finally {
            dataSets.forEach(DataSet::close);
        }
    }

    /**
     * 对两个 DataSet 做全外连接并合并维度列。
     * 右侧维度字段重命名为 __r_ 前缀后按维度字段 FULL JOIN，
     * 再通过 map 合并维度列（优先左侧，左侧为 null 时取右侧）。
     *
     * @param left       已合并的左侧 DataSet（可能是上一轮 fullJoinTwo 的结果）
     * @param right      待加入的右侧 DataSet
     * @param dimFields  所有维度字段名
     * @param trashBin   用于收集中间 DataSet 以便在合并完成后统一 close
     * @return 合并后的 DataSet（维度字段 + 度量字段）
     */
    private DataSet fullJoinTwo(DataSet left, DataSet right, List<String> dimFields, List<DataSet> trashBin) {
        // 将 right 的维度字段统一重命名为 __r_<dimField>，避免两侧同名字段冲突
        String rightPrefix = "__r_";
        // Example: right fields [org, period, B] with dimensions [org, period] become "org as
        // __r_org", "period as __r_period" and "B"; value columns keep their names.
        DataSet renamedRight = right.select(
                Arrays.stream(right.getRowMeta().getFields())
                        .map(Field::getName)
                        .map(fieldName -> dimFields.contains(fieldName)
                                ? fieldName + " as " + rightPrefix + fieldName
                                : fieldName)
                        .toArray(String[]::new)
        );
        // 记录中间 DataSet 用于 finally 关闭
        trashBin.add(right);
        trashBin.add(renamedRight);
        // 1. join：left FULL JOIN renamedRight ON dim = __r_dim
        JoinDataSet join = left.join(renamedRight, JoinType.FULL);
        // Rows are matched on every dimension at once; a full join keeps rows found on only one
        // side, with the other side's columns null.
        dimFields.forEach(dim -> join.on(dim, rightPrefix + dim));
        // 2. 选择字段：左侧全部字段 + 右侧字段（维度字段取 __r_dim）
        int leftFieldCount = left.getRowMeta().getFieldCount();
        // The two counts only size the lists below; the number of output columns is set by
        // joinSelect.
        int rightFieldCount = right.getRowMeta().getFieldCount();
        int totalFieldCount = leftFieldCount + rightFieldCount;
        // valueFields 专门存储非维度字段（度量字段）
        List<String> valueFields = new ArrayList<>(totalFieldCount);
        List<String> joinSelect = new ArrayList<>(totalFieldCount);
        // Example: left [org, A] and right [org, B] give joinSelect [org, A, __r_org, B] and
        // valueFields [A, B]; the map then emits [org, A, B]. On the next round this merged result
        // is the left side, so the value columns build up in dependency order.
        for (Field f : left.getRowMeta().getFields()) {
            joinSelect.add(f.getName());
            if (!dimFields.contains(f.getName())) {
                valueFields.add(f.getName());
            }
        }
        for (Field f : right.getRowMeta().getFields()) {
            String name = f.getName();
            joinSelect.add(dimFields.contains(name) ? rightPrefix + name : name);
            if (!dimFields.contains(name)) {
                valueFields.add(name);
            }
        }
        DataSet joined = join.select(joinSelect.toArray(new String[0])).finish();
        trashBin.add(joined);

        // 3. 流式 map：合并维度列（优先左侧，左为 null 则取右），度量列直接取值
        return joined.map(new MergeDimMapFunction(joined.getRowMeta(), dimFields, valueFields, rightPrefix));
    }

    /**
     * 合并维度列的 MapFunction，通过构造器注入 sourceMeta，不直接引用 DataSet 实例。
     */
    private static class MergeDimMapFunction extends MapFunction {
        private static final long serialVersionUID = 7849561234567890123L;

        /**
         * Metadata of the joined data set, used only to copy each output column's data type.
         */
        private final RowMeta sourceMeta;
        private final List<String> dimFields;
        private final List<String> valueFields;   // 非维度字段（度量列）
        private final String rightPrefix;

        MergeDimMapFunction(RowMeta sourceMeta, List<String> dimFields,
                            List<String> valueFields, String rightPrefix) {
            this.sourceMeta = sourceMeta;
            this.dimFields = dimFields;
            this.valueFields = valueFields;
            this.rightPrefix = rightPrefix;
        }

        @Override
        public Object[] map(Row row) {
            // 输出：维度字段（合并后） + 度量字段
            Object[] values = new Object[dimFields.size() + valueFields.size()];
            int idx = 0;
            for (String dim : dimFields) {
                Object left = row.get(dim);
                // A row that exists only on the right has null left dimensions, so its right
                // values are used. Example: org "A" found only in the right data set still yields
                // "A".
                values[idx++] = left != null ? left : row.get(rightPrefix + dim);
            }
            for (String valueField : valueFields) {
                values[idx++] = row.get(valueField);
            }
            return values;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // 输出字段：维度字段 + 度量字段，顺序与 map() 中 values 数组一致
            Field[] newFields = new Field[dimFields.size() + valueFields.size()];
            int idx = 0;
            for (String dim : dimFields) {
                // Dimension column types come from the left side's fields in the joined metadata,
                // because the dimension names there belong to the left columns.
                newFields[idx++] = new Field(dim, sourceMeta.getField(dim).getDataType(), true);
            }
            for (String valueField : valueFields) {
                newFields[idx++] = new Field(valueField, sourceMeta.getField(valueField).getDataType(), true);
            }
            return new RowMeta(newFields);
        }
    }

    /**
     * 计算指标
     */
    protected DataSet queryCalcIndicator(Indicator indicator, List<String> selectFields, List<QFilter> qFilters, int depth) {
        IndicatorServiceHelper indicatorServiceHelper = IndicatorServiceHelper.get();
        // 1. 查询依赖指标
        String indicatorFormula = indicator.getIndicatorFormula();
        // The dependency numbers are taken from the formula, and the order of the returned list
        // sets both the join order and the order of value columns.
        List<Indicator> indicators = indicatorServiceHelper.findList(new QFilter("number", "in", indicatorServiceHelper.getCalcNumbers(indicatorFormula)));
        if (indicators.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("指标公式中不存在的指标。", "IndicatorQueryService_6", "epm-epic-business", new Object[0]));
        }
        // 2. 查询子指标
        List<QFilter> allQFilters = getQFilters(indicator, selectFields, qFilters);
        // Since this indicator is not a base indicator, getQFilters adds its own filters and
        // dimension defaults without recording the caller's filter fields; each dependency then
        // applies getQFilters again to this combined list.
        DataSet dataSet = joinDataSet(indicators, selectFields, allQFilters, depth);
        try {
            // These numbers are the variables handed to the formula; each one is read from the
            // joined row by column name.
            List<String> metrics = indicators.stream()
                    .map(BaseBean::getNumber).collect(Collectors.toList());
            // The joined row starts with the select fields in order, as MergeDimMapFunction emits
            // them, so a plain array copy moves the dimension values.
            int selectSize = selectFields.size();
            return dataSet.map(new MapFunction() {
                private static final long serialVersionUID = -5837596328450628620L;

                @Override
                public Object[] map(Row row) {
                    Object[] values = new Object[selectSize + 1];
                    // 批量复制维度字段值
                    System.arraycopy(((AbstractRow) row).values(), 0, values, 0, selectSize);
                    // 使用 HashMap：允许 null value
                    Map<String, Object> metricMap = new HashMap<>(metrics.size());
                    for (String metric : metrics) {
                        // Keys are dependency numbers, which name their value columns, so the
                        // formula refers to each dependency by its number.
                        metricMap.put(metric, row.get(metric));
                    }
                    // A formula failure, or a failure of setScale, leaves this row's value null
                    // instead of failing the whole query.
                    try {
                        // 计算模型指标
                        values[selectSize] = PrecisionUtil.setScale(
                                BizModelScriptServiceHelper.exec(metricMap, indicator.getIndicatorFormula()),
                                indicator.getPrecision());
                    } catch (Exception e) {
                        values[selectSize] = null;
                    }
                    return values;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    Field[] newFields = new Field[selectSize + 1];
                    // Dimension column types are copied from the joined data set, and the value
                    // column is named after this indicator with AnyType.
                    System.arraycopy(dataSet.getRowMeta().getFields(), 0, newFields, 0, selectSize);
                    newFields[selectSize] = new Field(indicator.getNumber(), DataType.AnyType, true);
                    return new RowMeta(newFields);
                }
            });
        } finally {
            dataSet.close();
        }
    }

    /**
     * 基础指标查询
     */
    protected DataSet queryBaseIndicator(Indicator indicator, List<String> selectFields, List<QFilter> qFilters) {
        Long dataModelId = indicator.getDatamodelId();
        List<AnalysisDim> dimlist = indicator.getDimlist();
        // A missing data model id fails before any lookup is made.
        if (!IDUtils.isNotNull(dataModelId)) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "IndicatorQueryService_9", "epm-epic-business", new Object[0]));
        }
        EpicBizModelBean dataModel = EpicBizModelServiceHelper.get().getBizModel(dataModelId);
        if (dataModel == null) {
            throw new KDBizException(ResManager.loadKDString("暂不支持无体系的数据模型。", "IndicatorQueryService_7", "epm-epic-business", new Object[0]));
        }
        BizDataModelRequest bizDataModelRequest = new BizDataModelRequest(dataModel.getModelId(), dataModel.getId());
        // If dimension numbers repeat, the first entry is kept; every select field must name one
        // of these dimensions or the query fails.
        Map<String, AnalysisDim> analysisDimMap = dimlist.stream().collect(Collectors.toMap(AnalysisDim::getNumber, dim -> dim, (a, b) -> a));
        List<BizDataModelRequest.SelectField> selectFieldList = new ArrayList<>(selectFields.size());
        for (String selectField : selectFields) {
            AnalysisDim analysisDim = analysisDimMap.get(selectField);
            if (analysisDim == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s不存在。", "IndicatorQueryService_8", "epm-epic-business", new Object[0]), selectField));
            }
            selectFieldList.add(new BizDataModelRequest.SelectField(analysisDim.getNumber(), selectField));
        }
        // The value column is the indicator's metric, and it goes last in the select list, after
        // every dimension.
        BizDataModelRequest.SelectField metricSelectField = new BizDataModelRequest.SelectField(indicator.getMetric(), indicator.getNumber(), "");
        List<BizDataModelRequest.SelectField> selectsWithMetric = new ArrayList<>(selectFieldList);
        selectsWithMetric.add(metricSelectField);
        bizDataModelRequest.setSelects(selectsWithMetric);
        // The same filter chain as for calculated indicators: the indicator's own filters, then
        // the caller's, then defaults for dimensions that are neither filtered nor selected.
        bizDataModelRequest.setFilters(getQFilters(indicator, selectFields, qFilters));
        bizDataModelRequest.setIgnoreId(true);
        BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(bizDataModelRequest);
        // On failure, the response message becomes the exception text; on success, the raw stream
        // is grouped before being returned.
        if (response.isSuccess()) {
            BizResultDataSet dataSet = (BizResultDataSet) response.getData();
            try {
                // The stream is closed in the finally block once the grouped data set has been
                // built from it.
                return aggregate(dataSet, selectFieldList, metricSelectField, AggTypeEnum.getByValue(indicator.getAggtype()));
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        throw new KDBizException(response.getMessage());
    }

    /**
     * 聚合计算
     */
    protected DataSet aggregate(BizResultDataSet dataSet,
                                List<BizDataModelRequest.SelectField> selectFields,
                                BizDataModelRequest.SelectField metricSelectField,
                                AggTypeEnum aggTypeEnum) {
        String metricAlias = metricSelectField.getAlias();
        // The group keys are the dimension aliases in select order, so the result has those
        // columns followed by one aggregated value column.
        String[] selectAlias = selectFields.stream()
                .map(BizDataModelRequest.SelectField::getAlias).toArray(String[]::new);
        // Example: SUM over rows (A, 2024, 10) and (A, 2024, 5) gives one row (A, 2024, 15); COUNT
        // would give 2.
        if (aggTypeEnum == AggTypeEnum.SUM) {
            return dataSet.groupBy(selectAlias).sum(metricAlias).finish();
        } else if (aggTypeEnum == AggTypeEnum.AVG) {
            return dataSet.groupBy(selectAlias).avg(metricAlias).finish();
        } else if (aggTypeEnum == AggTypeEnum.MAX) {
            return dataSet.groupBy(selectAlias).max(metricAlias).finish();
        } else if (aggTypeEnum == AggTypeEnum.MIN) {
            return dataSet.groupBy(selectAlias).min(metricAlias).finish();
        } else if (aggTypeEnum == AggTypeEnum.COUNT) {
            // Any aggregation type other than these five throws.
            return dataSet.groupBy(selectAlias).count(metricAlias).finish();
        } else {
            throw new KDBizException(ResManager.loadKDString("暂不支持该聚合方式。", "IndicatorQueryService_10", "epm-epic-business", new Object[0]));
        }
    }

    /**
     * 获取查询过滤条件
     */
    protected List<QFilter> getQFilters(Indicator indicator, List<String> selectFields, List<QFilter> qFilters) {
        // Filters are assembled in a fixed order: the indicator's own filters, the caller's
        // filters, and then default-member filters.
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 指标自带的筛选条件
        if (indicator.getFilterList() != null) {
            qFilterList.addAll(indicator.getFilterList());
        }
        // 所有字段
        Set<String> allFields = getAllFields(qFilterList);
        // 参数传入过滤器
        if (qFilters != null) {
            // Only for base indicators are caller filter fields added to allFields, which stops a
            // default filter from being added on a dimension the caller already filters; for
            // calculated indicators the defaults can be added alongside the caller's filters.
            if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicator.getType())) {
                // 维度映射表
                Map<String, AnalysisDim> analysisDimMap = indicator.getDimlist()
                        .stream()
                        .collect(Collectors.toMap(AnalysisDim::getNumber, dim -> dim, (a, b) -> a));
                for (QFilter qFilter : qFilters) {
                    // 参数传入的过滤条件中字段名替换为维度编码
                    QFBuilder.iterator(qFilter, e -> {
                        AnalysisDim analysisDim = analysisDimMap.get(e.getProperty());
                        if (analysisDim != null) {
                            e.__setProperty(analysisDim.getNumber());
                        }
                        allFields.add(e.getProperty());
                    });
                }
            }
            qFilterList.addAll(qFilters);
        }
        // 维度默认值
        for (AnalysisDim indicatorDim : indicator.getDimlist()) {
            // Example: an unselected, unfiltered dimension with default "A,B" adds the filter
            // dimension in [A, B]; a selected dimension never gets its default.
            if (!allFields.contains(indicatorDim.getNumber())
                    && !selectFields.contains(indicatorDim.getNumber())
                    && StringUtils.isNotEmpty(indicatorDim.getDefaultMember())) {
                qFilterList.add(new QFilter(indicatorDim.getNumber(), "in", indicatorDim.getDefaultMember().split(",")));
            }
        }
        return qFilterList;
    }

    /**
     * 获取过滤条件所有字段
     */
    protected Set<String> getAllFields(List<QFilter> qFilters) {
        // Collects the property name of every condition that QFBuilder.iterator visits in each
        // filter, so fields inside combined filters are counted too.
        Set<String> fields = new HashSet<>(16);
        for (QFilter qFilter : qFilters) {
            QFBuilder.iterator(qFilter, e -> fields.add(e.getProperty()));
        }
        return fields;
    }

}

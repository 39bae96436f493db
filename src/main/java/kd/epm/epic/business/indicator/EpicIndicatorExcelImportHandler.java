/*
 * Validates spreadsheet rows as new indicator records and then saves them in batches.
 * transDataList first loads three lookups: stored indicator numbers, group numbers mapped to ids,
 * and data model keys mapped to ids. It then turns each non-empty row into an EpicExcelIndicator,
 * runs field, group, data model, formula, dimension and filter checks, and writes each row's
 * failure into the ValidResult so that later rows are still checked. Numbers that pass are kept in
 * addNewNumbers, which also catches a number repeated within the file. save builds one
 * epic_indicator object per accepted row from the groupId and datamodelId resolved during
 * validation, fills its dimlist and filterlist sub-tables, and saves each batch.
 * bizModelFieldCache is shared by validation and save, so the fields of a data model are reused
 * once they have been fetched.
 */
package kd.epm.epic.business.indicator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.indicator.imports.EpicExcelIndicator;
import kd.epm.epic.business.indicator.imports.EpicIndicatorImportContext;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 * 指标导入处理器
 * 继承自 ExcelImportHandler 框架
 */
public class EpicIndicatorExcelImportHandler extends ExcelImportHandler<EpicIndicatorImportContext, EpicExcelIndicator> {

    /**
     * Entity names used in every query, load and new object below.
     */
    private static final String EPIC_INDICATOR_ENTITY = "epic_indicator";
    private static final String EPIC_INDICATOR_GROUP = "epic_indicator_group";
    private static final String EPIC_BIZ_MODEL = "epic_bizmodel";
    private static final String EPIC_DIMENSION = "epic_dimension";

    /**
     * Numbers accepted by transDataList, in insertion order; a false result from add means the
     * number already appeared earlier in the same import. Nothing in this class clears it.
     */
    private final Set<String> addNewNumbers = Sets.newLinkedHashSet();

    /** 缓存业务模型字段信息：datamodelId -> List<EpicBizModelFieldBean> */
    private final Map<Long, List<EpicBizModelFieldBean>> bizModelFieldCache = new HashMap<>();

    /**
     * The context is passed to the superclass; getContext() later supplies the header row index.
     */
    public EpicIndicatorExcelImportHandler(EpicIndicatorImportContext context) {
        super(context);
    }

    /**
     * 获取业务模型字段列表（带缓存）
     * @param datamodelId 业务模型ID
     * @return 业务模型字段列表
     */
    protected List<EpicBizModelFieldBean> getCachedBizModelFieldList(Long datamodelId) {
        // A null or zero id means the row has no data model; callers then get an empty list, which
        // leaves no allowed dimension.
        if (datamodelId == null || datamodelId == 0L) {
            return Collections.emptyList();
        }
        // The first call for an id queries the service, and later calls for the same id return the
        // stored list without querying again.
        return bizModelFieldCache.computeIfAbsent(datamodelId,
                id -> EpicBizModelServiceHelper.get().getBizModelFieldList(id));
    }

    /**
     * 获取本次导入新增的指标编码集合
     */
    public Set<String> getSaveIndicatorNumbers() {
        // Returns a copy, so callers cannot change the handler's own set; the copy does not keep
        // insertion order.
        return new HashSet<>(addNewNumbers);
    }

    @Override
    protected List<EpicExcelIndicator> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        List<Map<String, Object>> fieldDataList = workBookData.getFieldDataList();
        List<EpicExcelIndicator> resultList = new ArrayList<>(fieldDataList.size());
        int headerRowIndex = getContext().getHeaderRowIndex();

        // 预加载：现有指标编码、分组编码映射、数据模型编码映射
        Set<String> existNumbers = getExistIndicatorNumbers();
        Map<String, Long> groupNumberToId = getGroupNumberToIdMap();
        Map<String, Long> datamodelKeyToId = getDatamodelKeyToIdMap();

        for (int i = 0; i < fieldDataList.size(); i++) {
            Map<String, Object> data = fieldDataList.get(i);
            // Blank rows are skipped without an error, but i still advances, so the row numbers of
            // later rows stay aligned with the sheet.
            if (data.isEmpty()) {
                continue;
            }
            // Row number used as the error key; with headerRowIndex 0, the first data row (i = 0)
            // is reported as 2 and the fourth (i = 3) as 5.
            int rowIndex = i + headerRowIndex + 2;
            // Any exception in this block, including unexpected ones, marks the whole workbook
            // invalid and records its message under this row's number. The loop then continues, so
            // one pass collects the errors of every row.
            try {
                EpicExcelIndicator indicator = EpicExcelIndicator.of(data);
                indicator.setRowIndex(rowIndex);

                // 基础字段校验
                validNumber(indicator.getNumber());
                validName(indicator.getName());
                validType(indicator.getType());
                validDescription(indicator.getDescription());
                String precisionError = IndicatorValidator.validatePrecision(indicator.getPrecision());
                if (precisionError != null) {
                    throw new KDBizException(precisionError);
                }
                String ratioShowunitError = IndicatorValidator.validateRatioShowunit(indicator.getDatatype(), indicator.getShowunit());
                if (ratioShowunitError != null) {
                    throw new KDBizException(ratioShowunitError);
                }

                // 校验 + 转换指标分组编码 -> ID
                if (StringUtils.isEmpty(indicator.getGroupNumber())) {
                    throw new KDBizException(ResManager.loadKDString("指标分组编码不能为空。",
                            "EpicIndicatorExcelImportHandler_1", "epm-epic-business"));
                }
                Long groupId = groupNumberToId.get(indicator.getGroupNumber());
                if (groupId == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("指标分组编码「%s」不存在。",
                                    "EpicIndicatorExcelImportHandler_4", "epm-epic-business"),
                            indicator.getGroupNumber()));
                }
                indicator.setGroupId(groupId);

                // 校验指标编码是否已存在
                if (existNumbers.contains(indicator.getNumber())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("指标编码「%s」已存在，不允许重复导入。",
                                    "EpicIndicatorExcelImportHandler_5", "epm-epic-business"),
                            indicator.getNumber()));
                }

                // 基础指标：校验数据模型
                if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicator.getType())) {
                    if (StringUtils.isEmpty(indicator.getModelNumber())) {
                        throw new KDBizException(ResManager.loadKDString("基础指标的体系编码不能为空。",
                                "EpicIndicatorExcelImportHandler_6", "epm-epic-business"));
                    }
                    if (StringUtils.isEmpty(indicator.getDatamodelNumber())) {
                        throw new KDBizException(ResManager.loadKDString("基础指标的数据模型编码不能为空。",
                                "EpicIndicatorExcelImportHandler_7", "epm-epic-business"));
                    }
                    // 通过 体系shownumber#数据模型number 双键定位数据模型
                    String datamodelKey = indicator.getModelNumber() + "#" + indicator.getDatamodelNumber();
                    Long datamodelId = datamodelKeyToId.get(datamodelKey);
                    if (datamodelId == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("数据模型编码「%1$s」在体系「%2$s」下不存在。",
                                        "EpicIndicatorExcelImportHandler_8", "epm-epic-business"),
                                indicator.getDatamodelNumber(), indicator.getModelNumber()));
                    }
                    indicator.setDatamodelId(datamodelId);
                }

                // 复合指标：校验指标公式
                if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
                    if (StringUtils.isEmpty(indicator.getIndicatorformula())) {
                        throw new KDBizException(ResManager.loadKDString("复合指标的指标公式不能为空。",
                                "EpicIndicatorExcelImportHandler_9", "epm-epic-business"));
                    }
                }

                // 基础指标：校验度量编码
                if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicator.getType())
                        && !StringUtils.isEmpty(indicator.getMetric())) {
                    validMetric(indicator.getMetric(), indicator.getDatamodelId());
                }

                // 分析维度 / 过滤字段校验
                if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicator.getType())) {
                    List<EpicBizModelFieldBean> fieldList = getCachedBizModelFieldList(indicator.getDatamodelId());
                    Set<String> dimSet = fieldList.stream()
                            .filter(field -> !field.isMetric())
                            .map(EpicBizModelFieldBean::getNumber)
                            .collect(Collectors.toSet());
                    validDimlist(indicator.getDimlistStr(), dimSet);
                    validFilterlist(indicator.getFilterlistStr(), dimSet);
                } else if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
                    // Every indicator number referenced by the formula must already be stored.
                    Set<String> calcNumbers = IndicatorServiceHelper.get().getCalcNumbers(indicator.getIndicatorformula());
                    for (String calcNumber : calcNumbers) {
                        if (!existNumbers.contains(calcNumber)) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("指标公式中引用的指标编码「%s」不存在。",
                                            "EpicIndicatorExcelImportHandler_10", "epm-epic-business"),
                                    calcNumber));
                        }
                    }
                    // 复合指标的分析维度取引用指标共同维度的交集
                    Map<String, Set<String>> refDimMap = getCalcRefDimMap(indicator.getIndicatorformula());
                    Set<String> refDimNumbers = computeDimIntersection(refDimMap.values());
                    validDimlist(indicator.getDimlistStr(), refDimNumbers);
                    validFilterlist(indicator.getFilterlistStr(), refDimNumbers);
                }

                // Done after all other checks, so a row that fails earlier does not reserve its
                // number; the second passing row with the same number gets the duplicate error.
                if (!addNewNumbers.add(indicator.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("编码重复。",
                            "EpicIndicatorExcelImportHandler_11", "epm-epic-business"));
                }

                resultList.add(indicator);
            } catch (Exception e) {
                // One bad row makes the whole workbook not ok, but rows that passed are still
                // returned.
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }
        return resultList;
    }

    @Override
    public void save(List<EpicExcelIndicator> excelIndicators) {
        // An empty list returns before any user or time lookup.
        if (excelIndicators.isEmpty()) {
            return;
        }
        // One user id and one timestamp serve every row, so creation and modification values match
        // across the whole import.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // Size 5000 is passed to batchConsume; the lambda saves each batch it receives with one
        // SaveServiceHelper.save call.
        BatchProcessHelper.batchConsume(excelIndicators, 5000, (batch) -> {
            List<DynamicObject> addNewList = new ArrayList<>(batch.size());
            for (EpicExcelIndicator excelIndicator : batch) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(EPIC_INDICATOR_ENTITY);
                dynamicObject.set("creator", userId);
                dynamicObject.set("createtime", now);
                // Ids are assigned here, before saving.
                dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                dynamicObject.set("number", excelIndicator.getNumber());
                dynamicObject.set("group", excelIndicator.getGroupId());
                // Null for composite indicators at this point; fillCalcDataModel sets it further
                // down.
                dynamicObject.set("datamodel", excelIndicator.getDatamodelId());
                dynamicObject.set("modifier", userId);
                dynamicObject.set("modifytime", now);
                dynamicObject.set("name", excelIndicator.getName());
                dynamicObject.set("type", excelIndicator.getType());
                dynamicObject.set("metric", excelIndicator.getMetric());
                dynamicObject.set("datatype", excelIndicator.getDatatype());
                dynamicObject.set("aggtype", excelIndicator.getAggtype());
                dynamicObject.set("unittype", excelIndicator.getUnittype());
                // currency 固定为 1
                dynamicObject.set("currency", 1L);
                dynamicObject.set("indicatorformula", excelIndicator.getIndicatorformula());
                // Precision is set only when the sheet gave one, otherwise the object's default
                // value stays.
                if (excelIndicator.getPrecision() != null) {
                    dynamicObject.set("precision", excelIndicator.getPrecision());
                }
                dynamicObject.set("showunit", excelIndicator.getShowunit());
                dynamicObject.set("description", excelIndicator.getDescription());
                // 解析引用字段/维度子表
                parseDimlist(dynamicObject, excelIndicator.getDimlistStr(), excelIndicator.getType(), excelIndicator.getDatamodelId(), excelIndicator.getIndicatorformula());
                // 解析过滤字段子表
                parseFilterlist(dynamicObject, excelIndicator.getFilterlistStr());
                // 复合指标：填充数据模型及引用子表
                if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(excelIndicator.getType())) {
                    // Both run after dimlist and filterlist have been filled on the object.
                    IndicatorValidator.fillCalcDataModel(dynamicObject);
                    IndicatorValidator.fillCalcRefSubTable(dynamicObject);
                }
                addNewList.add(dynamicObject);
            }
            // Skips the save call when a batch produced no objects.
            if (!addNewList.isEmpty()) {
                SaveServiceHelper.save(addNewList.toArray(new DynamicObject[0]));
            }
        });
    }

    // ==================== 以下为校验/解析方法 ====================

    /**
     * 查询复合指标公式引用指标的分析维度
     * 返回 map: 引用指标编码 -> 该指标的分析维度编码集合
     */
    protected Map<String, Set<String>> getCalcRefDimMap(String indicatorformula) {
        // Referenced numbers come from the same formula parser used during validation.
        Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers(indicatorformula);
        if (numbers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Set<String>> indicatorDimSets = new HashMap<>();
        // Each result row pairs an indicator number with one dimlist entry, so an indicator with
        // several dimensions appears in several rows and is merged into one set below.
        DynamicObjectCollection dimRows = QueryServiceHelper.query(EPIC_INDICATOR_ENTITY,
                "number,dimlist.dimnumber",
                new QFilter("number", "in", numbers).toArray());
        for (DynamicObject row : dimRows) {
            String indicatorNumber = row.getString("number");
            String dimNumber = row.getString("dimlist.dimnumber");
            indicatorDimSets.computeIfAbsent(indicatorNumber, k -> new HashSet<>()).add(dimNumber);
        }
        // A referenced number with no stored rows gets an empty set, which makes the later
        // intersection empty.
        for (String num : numbers) {
            indicatorDimSets.putIfAbsent(num, Collections.emptySet());
        }
        return indicatorDimSets;
    }

    /**
     * 计算多个引用指标维度集合的交集
     */
    private Set<String> computeDimIntersection(Collection<Set<String>> dimSets) {
        // Returns a new mutable set for null or empty input.
        if (dimSets == null || dimSets.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> intersection = new HashSet<>();
        // The first set seeds the result and each later set narrows it with retainAll. Example:
        // {a,b,c}, {b,c}, {c,d} give {c}.
        boolean first = true;
        for (Set<String> dimSet : dimSets) {
            if (first) {
                intersection.addAll(dimSet);
                first = false;
            } else {
                intersection.retainAll(dimSet);
            }
        }
        return intersection;
    }

    /**
     * 获取已有指标编码集合
     */
    protected Set<String> getExistIndicatorNumbers() {
        // A null filter reads the number of every stored indicator.
        return QueryServiceHelper.query(EPIC_INDICATOR_ENTITY, "number", null).stream()
                .map(o -> o.getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取指标分组编码 -> ID 映射
     */
    protected Map<String, Long> getGroupNumberToIdMap() {
        // When two groups share a number, the first one read wins.
        DynamicObjectCollection groups = QueryServiceHelper.query(EPIC_INDICATOR_GROUP, "id,number", null);
        return groups.stream()
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id"), (o1, o2) -> o1));
    }

    /**
     * 获取数据模型 key(shownumber#number) -> ID 映射
     */
    protected Map<String, Long> getDatamodelKeyToIdMap() {
        // The key joins the system's shownumber and the data model number with '#'; if a key
        // repeats, the first id is kept.
        DynamicObjectCollection models = QueryServiceHelper.query(EPIC_BIZ_MODEL,
                "id,number,model.shownumber", null);
        return models.stream()
                .collect(Collectors.toMap(
                        o -> o.getString("model.shownumber") + "#" + o.getString("number"),
                        o -> o.getLong("id"),
                        (o1, o2) -> o1));
    }

    // ---- 基础字段校验 ----

    public void validNumber(String number) {
        // The validator returns an error message or null; a message becomes a KDBizException,
        // which the row loop records.
        String error = IndicatorValidator.validateNumber(number);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    protected void validName(ILocaleString name) {
        // The localized name is checked through its toString text; a missing name is passed as
        // null.
        String nameStr = name == null ? null : name.toString();
        String error = IndicatorValidator.validateName(nameStr);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    protected void validType(String type) {
        // Rejects an empty type, then any value other than the base or composite type value.
        BizRequire.isFalse(StringUtils.isEmpty(type), () ->
                ResManager.loadKDString("指标类型不能为空。",
                        "EpicIndicatorExcelImportHandler_2", "epm-epic-business"));
        BizRequire.isFalse(!IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(type)
                        && !IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(type),
                () -> ResManager.loadKDString("指标类型只能填1（基础指标）或2（复合指标）。",
                        "EpicIndicatorExcelImportHandler_3", "epm-epic-business"));
    }

    protected void validDescription(ILocaleString description) {
        String descriptionStr = description == null ? null : description.toString();
        String error = IndicatorValidator.validateDescription(descriptionStr);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    // ---- 度量编码校验 ----

    protected void validMetric(String metric, Long datamodelId) {
        // Nothing to check without a data model.
        if (datamodelId == null || datamodelId == 0L) {
            return;
        }
        List<EpicBizModelFieldBean> fieldList = getCachedBizModelFieldList(datamodelId);
        // A model with no fields cannot hold the metric, so the metric is reported as missing.
        if (fieldList == null || fieldList.isEmpty()) {
            // 数据模型字段为空时无法校验度量，直接报错
            throw new KDBizException(String.format(
                    ResManager.loadKDString("度量编码「%s」在数据模型中不存在。",
                            "EpicIndicatorExcelImportHandler_12", "epm-epic-business"),
                    metric));
        }
        boolean found = false;
        for (EpicBizModelFieldBean field : fieldList) {
            // The field must match by number and also be a metric field; a dimension field with
            // the same number does not count.
            if (metric.equals(field.getNumber()) && field.isMetric()) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("度量编码「%s」在数据模型中不存在。",
                            "EpicIndicatorExcelImportHandler_12", "epm-epic-business"),
                    metric));
        }
    }

    // ---- 分析维度校验 ----

    protected void validDimlist(String dimlistStr, Set<String> refDimNumbers) {
        // A dimension list is required for both indicator types.
        if (StringUtils.isEmpty(dimlistStr)) {
            throw new KDBizException(ResManager.loadKDString("分析维度不能为空。",
                    "EpicIndicatorExcelImportHandler_13", "epm-epic-business"));
        }
        // Entries are separated by ';' and may carry a member after ':', e.g. "region:East;
        // product" checks region and product. A leading colon keeps the whole entry (":x") as the
        // number, which then fails the lookup.
        String[] entries = dimlistStr.split(";");
        Set<String> seenDimNumbers = new HashSet<>(entries.length);
        int dimCount = 0;
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // Counts only non-blank entries. Each counted entry must pass both checks or the
            // method throws, so the count reaching the size check equals the number of distinct
            // valid dimensions.
            dimCount++;
            String dimNumber;
            int colonIndex = entry.indexOf(':');
            if (colonIndex > 0) {
                dimNumber = entry.substring(0, colonIndex).trim();
            } else {
                dimNumber = entry;
            }
            if (!refDimNumbers.contains(dimNumber)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("分析维度编码「%s」不存在。",
                                "EpicIndicatorExcelImportHandler_14", "epm-epic-business"),
                        dimNumber));
            }
            if (!seenDimNumbers.add(dimNumber)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("分析维度编码「%s」重复。",
                                "EpicIndicatorExcelImportHandler_15", "epm-epic-business"),
                        dimNumber));
            }
        }
        // 分析维度数量校验
        String dimSizeError = IndicatorValidator.validateDimlistSize(dimCount);
        if (dimSizeError != null) {
            throw new KDBizException(dimSizeError);
        }
    }

    // ---- 过滤字段校验 ----

    protected void validFilterlist(String filterlistStr, Set<String> refDimNumbers) {
        // Filters are optional; empty input passes.
        if (StringUtils.isEmpty(filterlistStr)) {
            return;
        }
        String[] entries = filterlistStr.split(";");
        Set<String> seenFilterDims = new HashSet<>(entries.length);
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String filterDim;
            int colonIndex = entry.indexOf(':');
            // Same split rule as validDimlist: only the part before the first colon is checked,
            // and the filter value is not validated.
            if (colonIndex > 0) {
                filterDim = entry.substring(0, colonIndex).trim();
            } else {
                filterDim = entry;
            }
            if (!refDimNumbers.contains(filterDim)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("过滤字段编码「%s」不存在。",
                                "EpicIndicatorExcelImportHandler_16", "epm-epic-business"),
                        filterDim));
            }
            if (!seenFilterDims.add(filterDim)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("过滤字段编码「%s」重复。",
                                "EpicIndicatorExcelImportHandler_17", "epm-epic-business"),
                        filterDim));
            }
        }
    }

    // ==================== 解析方法（将平铺格式转换为子表结构） ====================

    /**
     * 解析分析维度字符串，填充 dimlist 子表
     * 同时回填 dimname（维度名称）和 refdim（维度引用ID）
     * 格式: 维度编码:成员编码;维度编码:成员编码
     */
    protected void parseDimlist(DynamicObject dynamicObject, String dimlistStr, String type, Long datamodelId, String indicatorformula) {
        // Cleared first so the sub-table holds only entries parsed from this row.
        DynamicObjectCollection dimlist = dynamicObject.getDynamicObjectCollection("dimlist");
        dimlist.clear();
        if (StringUtils.isEmpty(dimlistStr)) {
            return;
        }

        // 预加载：根据指标类型获取分析维度的 number -> DynamicObject(dim) 映射
        Map<String, DynamicObject> refDimMap = getRefFieldDimMap(type, datamodelId, indicatorformula);

        String[] entries = dimlistStr.split(";");
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String dimNumber;
            String member;
            int colonIndex = entry.indexOf(':');
            // Only the first colon splits, so "region:East:2" gives member "East:2".
            if (colonIndex > 0) {
                dimNumber = entry.substring(0, colonIndex).trim();
                member = entry.substring(colonIndex + 1).trim();
            } else {
                dimNumber = entry;
                member = null;
            }
            // Entries with no match are left out. For base indicators the map has only fields that
            // carry a dimension id, so a non-metric field without one passes validation but is not
            // written here.
            DynamicObject refDim = refDimMap.get(dimNumber);
            if (refDim != null) {
                DynamicObject dim = dimlist.addNew();
                dim.set("dimnumber", dimNumber);
                if (member != null) {
                    dim.set("member", member);
                }
                dim.set("dimname", refDim.getString("name"));
                // refdim stores the primary key of the loaded dimension object.
                dim.set("refdim", refDim.getPkValue());
            }
        }
    }

    /**
     * 根据指标类型获取分析维度字典
     */
    protected Map<String, DynamicObject> getRefFieldDimMap(String type, Long datamodelId, String indicatorformula) {
        if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(type)
                && datamodelId != null && datamodelId != 0L) {
            // The fields come from the same cache used during validation, so the data model is not
            // queried again for each row.
            List<EpicBizModelFieldBean> fieldList = getCachedBizModelFieldList(datamodelId);
            Set<Long> dimIdSet = new HashSet<>(16);
            Map<String, Long> fieldToDimId = new HashMap<>(16);
            if (fieldList != null) {
                for (EpicBizModelFieldBean field : fieldList) {
                    // Keeps only non-metric fields linked to a real dimension, mapping field
                    // number to dimension id.
                    if (field.getDimensionId() != null && field.getDimensionId() != 0L && !field.isMetric()) {
                        dimIdSet.add(field.getDimensionId());
                        fieldToDimId.put(field.getNumber(), field.getDimensionId());
                    }
                }
            }
            if (dimIdSet.isEmpty()) {
                return Collections.emptyMap();
            }
            // Loads all needed dimensions in one call instead of one call per field.
            DynamicObject[] dims = BusinessDataServiceHelper.load(
                    EPIC_DIMENSION,
                    "id,number,name",
                    new QFilter("id", "in", dimIdSet).toArray());
            Map<Long, DynamicObject> dimById = Arrays.stream(dims)
                    .collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
            Map<String, DynamicObject> result = new HashMap<>(fieldToDimId.size());
            // Result keys are field numbers, so two fields linked to the same dimension both map
            // to the same dimension object.
            fieldToDimId.forEach((fieldNumber, dimId) -> {
                DynamicObject dimObj = dimById.get(dimId);
                if (dimObj != null) {
                    result.put(fieldNumber, dimObj);
                }
            });
            return result;
        } else if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(type)
                && !StringUtils.isEmpty(indicatorformula)) {
            // Repeats the lookup and intersection of getCalcRefDimMap and computeDimIntersection
            // to get the dimensions shared by all referenced indicators.
            Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers(indicatorformula);
            if (numbers.isEmpty()) {
                return Collections.emptyMap();
            }
            DynamicObjectCollection dimRows = QueryServiceHelper.query(EPIC_INDICATOR_ENTITY,
                    "number,dimlist.dimnumber",
                    new QFilter("number", "in", numbers).toArray());
            Map<String, Set<String>> indicatorDims = new HashMap<>();
            for (DynamicObject row : dimRows) {
                String indicatorNumber = row.getString("number");
                String dimNumber = row.getString("dimlist.dimnumber");
                indicatorDims.computeIfAbsent(indicatorNumber, k -> new HashSet<>()).add(dimNumber);
            }
            for (String num : numbers) {
                indicatorDims.putIfAbsent(num, Collections.emptySet());
            }
            Set<String> commonDimNumbers = new HashSet<>();
            boolean first = true;
            for (Set<String> dimSet : indicatorDims.values()) {
                if (first) {
                    commonDimNumbers.addAll(dimSet);
                    first = false;
                } else {
                    commonDimNumbers.retainAll(dimSet);
                }
            }
            if (commonDimNumbers.isEmpty()) {
                return Collections.emptyMap();
            }
            // Dimensions are loaded here by number, so this branch's keys are dimension numbers,
            // unlike the field-number keys of the base branch.
            DynamicObject[] dims = BusinessDataServiceHelper.load(
                    EPIC_DIMENSION,
                    "id,number,name",
                    new QFilter("number", "in", commonDimNumbers).toArray());
            Map<String, DynamicObject> result = new HashMap<>(dims.length);
            for (DynamicObject dim : dims) {
                result.put(dim.getString("number"), dim);
            }
            return result;
        }
        // Any other type, a base indicator without a data model, or a composite indicator without
        // a formula gets no dimensions.
        return Collections.emptyMap();
    }

    /**
     * 解析过滤字段字符串，填充 filterlist 子表
     * 格式: 维度number:成员code;维度number:成员code
     */
    protected void parseFilterlist(DynamicObject dynamicObject, String filterlistStr) {
        // Cleared first, as in parseDimlist.
        DynamicObjectCollection filterlist = dynamicObject.getDynamicObjectCollection("filterlist");
        filterlist.clear();
        if (StringUtils.isEmpty(filterlistStr)) {
            return;
        }
        String[] entries = filterlistStr.split(";");
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String filterDim;
            String filterValue;
            int colonIndex = entry.indexOf(':');
            // The split is the same as in parseDimlist; the value keeps any further colons.
            if (colonIndex > 0) {
                filterDim = entry.substring(0, colonIndex).trim();
                filterValue = entry.substring(colonIndex + 1).trim();
            } else {
                filterDim = entry;
                filterValue = null;
            }
            // Unlike parseDimlist, each non-blank entry is added without a lookup.
            DynamicObject filter = filterlist.addNew();
            filter.set("filterdim", filterDim);
            // qcp 默认设为 "in"（包含）
            filter.set("qcp", "in");
            // An entry without a colon gets an empty value, e.g. "region" gives filterdim region
            // and filtervalue "".
            filter.set("filtervalue", filterValue != null ? filterValue : "");
        }
    }
}

/*
 * Holds one spreadsheet row of an indicator import and builds it from a row map keyed by the
 * template's field keys. of() copies each cell and turns plain strings into LocaleString for name
 * and description. It strips the "code-label" dropdown text down to its code with
 * extractComboValue, then fills defaults through defaultIfEmpty and the precision check. rowIndex,
 * groupId and datamodelId are never touched by of(); they keep 0 or null until their setters are
 * called.
 */
package kd.epm.epic.business.indicator.imports;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 智能指标 模板导入实体类
 */
public class EpicExcelIndicator extends EpicImportIndicator {

    private String number;
    private ILocaleString name;
    /**
     * Indicator type code as kept by extractComboValue, e.g. "1" from "1-基础指标"; unlike datatype it
     * gets no default, so an empty cell leaves it empty or null.
     */
    private String type;
    private String groupNumber;
    private String modelNumber;
    private String datamodelNumber;
    private String metric;
    private String datatype;
    private String aggtype;
    private String unittype;
    private String indicatorformula;
    /**
     * Boxed so that of() can tell an unparsed value (null) from a parsed one before applying the
     * default of 10.
     */
    private Integer precision;
    private String showunit;
    private ILocaleString description;
    /**
     * Raw dimlist and filterlist cell text, stored unparsed; the template notes describe them as
     * "code:member;..." and "code:v1,v2;...".
     */
    private String dimlistStr;
    private String filterlistStr;
    private int rowIndex;
    // 指标分组ID
    private Long groupId;
    // 数据模型ID
    private Long datamodelId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDatamodelNumber() {
        return datamodelNumber;
    }

    public void setDatamodelNumber(String datamodelNumber) {
        this.datamodelNumber = datamodelNumber;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getAggtype() {
        return aggtype;
    }

    public void setAggtype(String aggtype) {
        this.aggtype = aggtype;
    }

    public String getUnittype() {
        return unittype;
    }

    public void setUnittype(String unittype) {
        this.unittype = unittype;
    }

    public String getIndicatorformula() {
        return indicatorformula;
    }

    public void setIndicatorformula(String indicatorformula) {
        this.indicatorformula = indicatorformula;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public String getShowunit() {
        return showunit;
    }

    public void setShowunit(String showunit) {
        this.showunit = showunit;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public String getDimlistStr() {
        return dimlistStr;
    }

    public void setDimlistStr(String dimlistStr) {
        this.dimlistStr = dimlistStr;
    }

    public String getFilterlistStr() {
        return filterlistStr;
    }

    public void setFilterlistStr(String filterlistStr) {
        this.filterlistStr = filterlistStr;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    /**
     * 从Map数据创建实例
     * @param data Excel行数据Map
     * @return EpicExcelIndicator实例
     */
    public static EpicExcelIndicator of(Map<String, Object> data) {
        EpicExcelIndicator indicator = new EpicExcelIndicator();

        // Each text cell is cast to String, so the map must hold a String or no value under these
        // keys; an absent key gives null.
        indicator.setNumber((String) data.get("number"));

        Object name = data.get("name");
        // A name that is neither an ILocaleString nor a String, including null, leaves name null.
        if (name instanceof ILocaleString) {
            indicator.setName((ILocaleString) name);
        } else if (name instanceof String) {
            indicator.setName(new LocaleString((String) name));
        }

        // 支持两种类型格式：带前缀 "1-基础指标" 或只有数字 "1"
        indicator.setType(extractComboValue((String) data.get("type")));
        // Key names here, such as "group.number" and "datamodel.model.shownumber", must match the
        // header keys the import context puts in the template.
        indicator.setGroupNumber((String) data.get("group.number"));
        indicator.setModelNumber((String) data.get("datamodel.model.shownumber"));
        indicator.setDatamodelNumber((String) data.get("datamodel.number"));
        indicator.setMetric((String) data.get("metric"));
        // 支持两种格式，带默认值
        indicator.setDatatype(defaultIfEmpty(extractComboValue((String) data.get("datatype")), "1"));
        indicator.setAggtype(defaultIfEmpty(extractComboValue((String) data.get("aggtype")), "1"));
        indicator.setUnittype(defaultIfEmpty(extractComboValue((String) data.get("unittype")), "1"));
        indicator.setIndicatorformula((String) data.get("indicatorformula"));

        String precisionStr = (String) data.get("precision");
        // A missing cell and a non-numeric one such as "abc" both leave precision null here, so
        // the check below sets 10; "4" gives 4.
        if (precisionStr != null && !precisionStr.isEmpty()) {
            try {
                indicator.setPrecision(Integer.parseInt(precisionStr));
            } catch (NumberFormatException e) {
                // 精度解析失败，保持默认值
            }
        }
        if (indicator.getPrecision() == null) {
            indicator.setPrecision(10);
        }

        // 支持两种格式，带默认值
        indicator.setShowunit(defaultIfEmpty(extractComboValue((String) data.get("showunit")), "1"));

        Object description = data.get("description");
        if (description instanceof ILocaleString) {
            indicator.setDescription((ILocaleString) description);
        } else if (description instanceof String) {
            indicator.setDescription(new LocaleString((String) description));
        }

        indicator.setDimlistStr((String) data.get("dimlist"));
        indicator.setFilterlistStr((String) data.get("filterlist"));

        return indicator;
    }

    /**
     * 从下拉选项值中提取真实数字
     * 例如："1-基础指标" -> "1"，"1" -> "1"
     * @param value 原始值
     * @return 提取后的值
     */
    private static String extractComboValue(String value) {
        // Null and empty are returned unchanged so that defaultIfEmpty can replace them.
        if (value == null || value.isEmpty()) {
            return value;
        }
        // 检查是否包含"-"格式
        int dashIndex = value.indexOf('-');
        // Only a dash after the first character splits, and only the first dash counts: "1-基础指标"
        // gives "1" and " 3 - 平均" gives "3", while "-5" has its dash at index 0 and comes back
        // whole as "-5".
        if (dashIndex > 0) {
            return value.substring(0, dashIndex).trim();
        }
        return value.trim();
    }

    /**
     * 如果值为空则返回默认值
     * @param value 原始值
     * @param defaultValue 默认值
     * @return 处理后的值
     */
    private static String defaultIfEmpty(String value, String defaultValue) {
        // Only null and "" count as empty; a blank string reaches here already trimmed to "" by
        // extractComboValue.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}

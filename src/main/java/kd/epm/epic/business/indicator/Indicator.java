/*
 * Holds an indicator's settings and analysis dimensions, and builds them from a stored
 * DynamicObject in dyToBean. dyToBean copies scalar fields, creates one AnalysisDim per dimlist
 * row with a back-reference to the new indicator, and turns each filterlist row into a QFilter.
 * Derived lookups ask IndicatorServiceHelper or EpicBizModelServiceHelper for data model ids,
 * referenced indicator numbers and the biz model's model id, the last cached in ThreadCache by
 * indicator id.
 */
package kd.epm.epic.business.indicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelBean;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 *
 *EPIC indicator class
 */
public class Indicator extends BaseBean implements Serializable {
    private static final long serialVersionUID = -5969902375793271392L;

    private boolean enable;
    private String type;
    private String metric;
    private String datatype;
    private String datasourcetype;
    private String aggtype;
    private String unittype;
    /**
     * QFilters built by dyToBean, one per stored filterlist row.
     */
    private List<QFilter> filterList;
    /**
     * Each AnalysisDim here points back to this indicator, which its view and app type lookups
     * need.
     */
    private List<AnalysisDim> dimlist;
    private String indicatorFormula;
    private Integer precision;
    private String showunit;
    private Long groupId;
    private Long unitId;
    private Long currencyId;
    private Long datamodelId;
    private ILocaleString alias;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getDatasourcetype() {
        return datasourcetype;
    }

    public void setDatasourcetype(String datasourcetype) {
        this.datasourcetype = datasourcetype;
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

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    public List<AnalysisDim> getDimlist() {
        return dimlist;
    }

    public void setDimlist(List<AnalysisDim> dimlist) {
        this.dimlist = dimlist;
    }

    public String getIndicatorFormula() {
        return indicatorFormula;
    }

    public void setIndicatorFormula(String indicatorFormula) {
        this.indicatorFormula = indicatorFormula;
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

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public Set<Long> getAllDataModelIds(){
        // A base indicator reads a single data model; any other type gets its data model ids from
        // the helper, which is given the indicator formula.
        if (IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(this.getType())) {
            // Collections.singleton accepts null, so a base indicator with no data model id
            // returns a set holding null.
            return Collections.singleton(this.getDatamodelId());
        } else {
            return IndicatorServiceHelper.get().getAllDataModelIds(this.getIndicatorFormula());
        }
    }

    public ILocaleString getAlias() {
        return alias;
    }

    /**
     * Returns an empty string rather than null when no alias is set.
     */
    public String getAliasString() {
        ILocaleString alias = getAlias();
        if (alias != null) {
            return alias.toString();
        } else {
            return "";
        }
    }

    public void setAlias(ILocaleString alias) {
        this.alias = alias;
    }
    public Set<String> getAllRefNumbers(){
        // Collecting into a set collapses referenced indicators that share a number.
        Collection<Indicator> allRefIndicators = IndicatorServiceHelper.get().getAllRefIndicators(getNumber());
        return allRefIndicators.stream().map(Indicator::getNumber).collect(Collectors.toSet());
    }

    public long getModelId() {
        // Cached in ThreadCache under getModelId plus the indicator id; 0 stands for no biz model,
        // which AnalysisDim treats as an EPIC app.
        return ThreadCache.get("getModelId" + getId(), () ->{
            EpicBizModelBean bizModel = EpicBizModelServiceHelper.get().getBizModel(getDatamodelId());
            return bizModel == null ? 0L : bizModel.getModelId();
        });
    }

    public static Indicator dyToBean(DynamicObject dynamicObject) {
       // A null row yields null rather than an exception.
       if (dynamicObject == null) {
           return null;
       }
        Indicator indicator = new Indicator();
        indicator.setId(dynamicObject.getLong("id"));
        indicator.setName(dynamicObject.getLocaleString("name"));
        indicator.setAlias(dynamicObject.getLocaleString("alias"));
        indicator.setNumber(dynamicObject.getString("number"));
        indicator.setEnable(dynamicObject.getBoolean("enable"));
        indicator.setType(dynamicObject.getString("type"));
        indicator.setMetric(dynamicObject.getString("metric"));
        indicator.setDatatype(dynamicObject.getString("datatype"));
        // datamodel_id feeds getModelId and, for base indicators, getAllDataModelIds.
        indicator.setDatamodelId(dynamicObject.getLong("datamodel_id"));
        indicator.setDatasourcetype(dynamicObject.getString("datasourcetype"));
        indicator.setAggtype(dynamicObject.getString("aggtype"));
        indicator.setUnittype(dynamicObject.getString("unittype"));
        // Each dimension row becomes an AnalysisDim whose indicator is the bean being built, so
        // its getViews and app type lookups can reach this indicator's id and model.
        DynamicObjectCollection dimList = dynamicObject.getDynamicObjectCollection("dimlist");
        List<AnalysisDim> analysisDimList = new ArrayList<>(dimList.size());
        for (DynamicObject dim : dimList) {
            AnalysisDim analysisDim = new AnalysisDim();
            analysisDimList.add(analysisDim);
            analysisDim.setId(dim.getLong("id"));
            analysisDim.setNumber(dim.getString("dimnumber"));
            analysisDim.setName(dim.getLocaleString("dimname"));
            analysisDim.setDefaultMember(dim.getString("member"));
            analysisDim.setDimensionId(dim.getLong("refdim_id"));
            analysisDim.setIndicator(indicator);
        }
        DynamicObjectCollection filterList = dynamicObject.getDynamicObjectCollection("filterlist");
        List<QFilter> qFilters = new ArrayList<>(dimList.size());
        for (DynamicObject filter : filterList) {
            Object value = filter.get("filtervalue");
            String qcp = filter.getString("qcp");
            // For the in operator a non-null value is split on commas into a String array, so
            // a,b,c becomes {a, b, c}; other operators pass the value through unchanged, null
            // included.
            if ("in".equals(qcp) && value != null) {
                value = value.toString().split(",");
            }
            qFilters.add(new QFilter(filter.getString("filterdim"), filter.getString("qcp"), value));
        }
        indicator.setFilterList(qFilters);
        indicator.setDimlist(analysisDimList);
        indicator.setIndicatorFormula(dynamicObject.getString("indicatorformula"));
        // Precision is set only when the row holds a value; otherwise it stays null.
        if(dynamicObject.get("precision") != null){
            indicator.setPrecision(dynamicObject.getInt("precision"));
        }

        indicator.setShowunit(dynamicObject.getString("showunit"));
        indicator.setGroupId(dynamicObject.getLong("group_id"));
        indicator.setUnitId(dynamicObject.getLong("unit_id"));
        indicator.setCurrencyId(dynamicObject.getLong("currency_id"));
        return indicator;

    }

}

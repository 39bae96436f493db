/*
 * Parameters of one indicator data query: the indicator number, the selected fields, value types,
 * periods, filters, sort keys, a top-N limit and an attribution type. It is a serialisable mutable
 * bean whose lists stay null until set and are stored as given.
 */
package kd.epm.epic.business.indicator;

import java.io.Serializable;
import java.util.List;

public class QueryDataParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private List<String> selects;
    private List<String> valueTypes;
    private List<String> inPeriods;
    /**
     * IndicatorFilter resolves from this same package, as no import names it.
     */
    private List<IndicatorFilter> filters;
    private List<IndicatorOrderBy> orderBys;
    /**
     * A primitive int, so an unset limit reads as 0; nothing here says how 0 or a negative value
     * is treated.
     */
    private int topN;
    private String attributionType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    public List<String> getValueTypes() {
        return valueTypes;
    }

    public void setValueTypes(List<String> valueTypes) {
        this.valueTypes = valueTypes;
    }

    public List<String> getInPeriods() {
        return inPeriods;
    }

    public void setInPeriods(List<String> inPeriods) {
        this.inPeriods = inPeriods;
    }

    public List<IndicatorFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<IndicatorFilter> filters) {
        this.filters = filters;
    }

    public List<IndicatorOrderBy> getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(List<IndicatorOrderBy> orderBys) {
        this.orderBys = orderBys;
    }

    public int getTopN() {
        return topN;
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public String getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(String attributionType) {
        this.attributionType = attributionType;
    }
}

/*
 * Serializable holder for one filter condition made of a field, a qcp string and a value, the same
 * triple Indicator.dyToBean passes to QFilter; either the no-argument constructor with setters or
 * the three-argument constructor fills it.
 */
package kd.epm.epic.business.indicator;

import java.io.Serializable;

public class IndicatorFilter implements Serializable {
    private static final long serialVersionUID = 5980216661855877946L;
    private String field;
    private String qcp;
    /**
     * Typed Object, so it can carry any value, such as a String array.
     */
    private Object value;

    public IndicatorFilter() {
    }

    public IndicatorFilter(String field, String qcp, Object value) {
        this.field = field;
        this.qcp = qcp;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQcp() {
        return qcp;
    }

    public void setQcp(String qcp) {
        this.qcp = qcp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

/*
 * One sort key of an indicator query as a field name and an asc flag; the flag defaults to false,
 * so an unset key is not ascending.
 */
package kd.epm.epic.business.indicator;

import java.io.Serializable;

public class IndicatorOrderBy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String field;
    private boolean asc;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}

/*
 * The answer of an indicator data query as a table: column names in fields, one Object array per
 * row in values, and a showUnit string.
 */
package kd.epm.epic.business.indicator.api;

import java.io.Serializable;
import java.util.List;

public class QueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> fields;
    /**
     * Nothing here checks that each row array has as many entries as fields has names.
     */
    private List<Object[]> values;
    private String showUnit;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<Object[]> getValues() {
        return values;
    }

    public void setValues(List<Object[]> values) {
        this.values = values;
    }

    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }
}

/*
 * A serialisable indicator with id, number, name, alias and its dimensions, built either empty or
 * from the four scalar values.
 */
package kd.epm.epic.business.indicator.api;

import java.io.Serializable;
import java.util.List;

public class IndicatorInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String alias;
    /**
     * Not taken by either constructor, so it stays null until setDimensions runs; the list is
     * stored as given, and each IndicatorDimBean in it must serialise along with this bean.
     */
    private List<IndicatorDimBean> dimensions;

    public IndicatorInfoBean() {
    }

    public IndicatorInfoBean(Long id, String number, String name, String alias) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.alias = alias;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<IndicatorDimBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<IndicatorDimBean> dimensions) {
        this.dimensions = dimensions;
    }
}

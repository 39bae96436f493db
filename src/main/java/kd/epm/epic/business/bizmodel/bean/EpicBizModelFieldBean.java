/*
 * Describes one field of a business model: id, number, name, the dimension it refers to, whether
 * it is a metric, its data type and the ids of its views. It is a mutable bean filled by setters.
 */
package kd.epm.epic.business.bizmodel.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class EpicBizModelFieldBean {

    private Long id;
    private String number;
    private String name;
    /**
     * Boxed, so it stays null until set, unlike the primitive metric flag, which defaults to
     * false.
     */
    private Long dimensionId;
    private boolean metric;
    private BizModelErDataTypeEnum dataType;
    /**
     * Starts as an empty list with capacity 1, so getViews returns null only after setViews has
     * been given null.
     */
    private List<Long> views = new ArrayList<>(1);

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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(BizModelErDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public List<Long> getViews() {
        return views;
    }

    public void setViews(List<Long> views) {
        this.views = views;
    }
}

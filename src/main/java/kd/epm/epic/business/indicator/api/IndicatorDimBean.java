/*
 * A serialisable description of one indicator dimension: id, number, name, dimension type, a
 * referenced dimension id, dataset, model and the set of view ids. It can be made empty and filled
 * by setters, or started with id, number and name.
 */
package kd.epm.epic.business.indicator.api;

import java.io.Serializable;
import java.util.Set;

public class IndicatorDimBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String dimtype;
    private Long refDimId;
    private Long datasetId;
    /**
     * A Set, so a view id appears at most once; it stays null until setViews runs, and Java
     * serialisation needs the set given here to be serialisable.
     */
    private Set<Long> views;
    private Long modelId;

    public IndicatorDimBean() {
    }

    public IndicatorDimBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    public String getDimtype() {
        return dimtype;
    }

    public void setDimtype(String dimtype) {
        this.dimtype = dimtype;
    }

    public Long getRefDimId() {
        return refDimId;
    }

    public void setRefDimId(Long refDimId) {
        this.refDimId = refDimId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<Long> getViews() {
        return views;
    }

    public void setViews(Set<Long> views) {
        this.views = views;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}

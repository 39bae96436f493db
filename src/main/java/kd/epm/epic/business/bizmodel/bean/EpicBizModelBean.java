/*
 * Identifies a business model by id, number and name, which are fixed at construction, plus a
 * model id that is set afterwards.
 */
package kd.epm.epic.business.bizmodel.bean;

public class EpicBizModelBean {

    private long id;
    private String number;
    private String name;
    /**
     * Not taken by the constructor, so it stays 0 until setModelId runs.
     */
    private long modelId;

    public EpicBizModelBean(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}

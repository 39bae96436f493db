/*
 * A FlowCommonParam that adds a fixed id plus app, esIndex and system fields.
 */
package kd.epm.epic.common.flow.api;

/** A system parameter that a flow parameter is bound to. */
public class FlowSystemParam extends FlowCommonParam {

    /**
     * Final with no setter, so the id passed to the constructor never changes. Number and name are
     * set through the inherited setters and stay changeable.
     */
    private final long id;
    private String app;
    private String esIndex;
    private boolean system;

    public FlowSystemParam(long id, String number, String name) {
        this.id = id;
        setNumber(number);
        setName(name);
    }

    public long getId() {
        return id;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}

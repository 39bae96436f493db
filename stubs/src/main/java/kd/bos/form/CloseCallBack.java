// Stand-in for the host platform's form close callback (kd.bos.form.CloseCallBack).
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        // className is dropped here; the platform's CloseCallBack keeps it.
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}

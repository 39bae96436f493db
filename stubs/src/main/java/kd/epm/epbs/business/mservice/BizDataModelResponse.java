// Stand-in for the base module's business-model data response: success with the data, or a message.
package kd.epm.epbs.business.mservice;

public class BizDataModelResponse {

    private final boolean success;
    private final Object data;
    private final String message;

    private BizDataModelResponse(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static BizDataModelResponse ok(Object data) {
        return new BizDataModelResponse(true, data, null);
    }

    public static BizDataModelResponse fail(String message) {
        return new BizDataModelResponse(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}

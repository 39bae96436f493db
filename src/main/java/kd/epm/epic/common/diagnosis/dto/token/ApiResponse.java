/*
 * Generic over the payload type T, which stays null until setData runs.
 */
package kd.epm.epic.common.diagnosis.dto.token;

/** The host web API's answer: {"data": ..}. */
public class ApiResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

// Stand-in for the base module's scheduled job result: a status code, a message and result data.
package kd.epm.epbs.common.util.job;

import java.io.Serializable;

public class JobResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String msg;
    private Object data;

    public JobResult(String code) {
        this(code, null);
    }

    public JobResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

// Stand-in for the host platform's error code (kd.bos.exception.ErrorCode).
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        // The code argument is dropped; the platform's ErrorCode keeps it.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

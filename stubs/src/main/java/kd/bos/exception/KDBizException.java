// Stand-in for the host platform's business exception (kd.bos.exception.KDBizException).
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        // The args are ignored here; the platform formats them into the message.
        super(errorCode.getMessage());
    }
}

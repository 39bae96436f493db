// Stand-in for the host platform's base runtime exception (kd.bos.exception.KDException).
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}

// Stand-in for the host platform's logger factory (kd.bos.logging.LogFactory).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}

// Stand-in for the host platform's logger (kd.bos.logging.Log); writes to System.err.
package kd.bos.logging;

import java.util.Date;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t.getMessage()), t);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        int used = 0;
        int at = sb.indexOf("{}");
        while (at >= 0 && used < args.length) {
            String text = String.valueOf(args[used++]);
            sb.replace(at, at + 2, text);
            at = sb.indexOf("{}", at + text.length());
        }
        Throwable t = args.length > used && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        synchronized (System.err) {
            System.err.println(new Date() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}

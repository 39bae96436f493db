// Stand-in for the host platform's service dispatcher: a call by service name goes to the
// stand-in service class of that name in package stubs.remote (one instance per class).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * This stub ignores cloudId and appId, unlike the platform, which uses them to find the app
     * that hosts the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    private static Object invoke(String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.computeIfAbsent(serviceName, name -> {
            try {
                return Class.forName("stubs.remote." + name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No service " + name, e);
            }
        });
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + serviceName + "." + methodName);
    }
}

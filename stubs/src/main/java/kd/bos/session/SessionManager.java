// Stand-in for the host platform's session manager (kd.bos.session.SessionManager).
package kd.bos.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SessionManager {

    private static final Map<String, String> CSRF_TOKENS = Collections.synchronizedMap(new HashMap<>());

    public static String getCSRFTokenValue(String sessionId) {
        return CSRF_TOKENS.computeIfAbsent(sessionId, k -> UUID.randomUUID().toString().replace("-", ""));
    }
}

// Stand-in for the host platform's per-thread request context (kd.bos.context.RequestContext).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private final String userName = "admin";
    private final String tenantId = "tenant";
    private String tenantCode = "tenant";
    private final String accountId = "account";
    private String globalSessionId = UUID.randomUUID().toString();
    private final String traceId = UUID.randomUUID().toString();
    private final Lang lang = new Lang("zh_CN");

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        // Without a context set for the thread, this stub returns one shared default with a fixed
        // admin user and fixed tenant values; the platform's context is set up for each request
        // from its session.
        return ctx == null ? DEFAULT : ctx;
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public static class Lang {

        private final String langTag;

        public Lang(String langTag) {
            this.langTag = langTag;
        }

        public String getLangTag() {
            return langTag;
        }
    }
}

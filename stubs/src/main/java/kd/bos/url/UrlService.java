// Stand-in for the host platform's URL service (kd.bos.url.UrlService); base URL of a tenant from system property
// "epic.host.url.<tenantCode>", else "epic.host.url".
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("epic.host.url." + tenantCode, System.getProperty("epic.host.url"));
    }

    public static String getAttachmentFullUrl(String path) {
        try {
            return getDomainContextUrlByTenantCode(null) + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

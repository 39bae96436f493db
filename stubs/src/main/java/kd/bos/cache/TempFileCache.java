// Stand-in for the host platform's temporary file cache (kd.bos.cache.TempFileCache); keeps files in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

public class TempFileCache {

    private static final Pattern ID = Pattern.compile("[?&]id=([^&]*)");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, out.toByteArray());
        expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode())
                + "/tempfile/download.do?configKey=redis.serversForCache&id=" + id;
    }

    public InputStream getInputStream(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        if (m == null || !m.find()) {
            return null;
        }
        String id = m.group(1);
        Long expiry = expiries.get(id);
        // Expiry is checked only here, on read, so unread entries stay in memory, whereas the
        // platform's cache expires them on its own.
        if (expiry == null || expiry < System.currentTimeMillis()) {
            files.remove(id);
            expiries.remove(id);
            return null;
        }
        byte[] bytes = files.get(id);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}

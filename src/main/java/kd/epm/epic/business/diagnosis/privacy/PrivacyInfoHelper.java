/*
 * Builds the user agreement text and loads properties files with caching. getPrivacyAgreement
 * reads a bundled JSON resource, takes userAgreement.content and fills its {{key}} placeholders
 * from epic-privacy-config.properties. Properties files are cached in a static map shared by all
 * threads, keyed by file name and charset. reload evicts one entry and clearCache evicts all of
 * them.
 */
package kd.epm.epic.business.diagnosis.privacy;

import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.io.IOUtils;

public class PrivacyInfoHelper {

    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Keys have the form "name|charset", so one file loaded with two charsets is cached twice.
     * Entries stay until reload or clearCache removes them.
     */
    private static final Map<String, Properties> PROPERTIES_CACHE = new ConcurrentHashMap<>();

    /**
     * Returns "" when the resource is missing or empty, or on any exception. That includes a
     * missing userAgreement object and the RuntimeException from load when the config file is
     * absent. It uses this class's class loader, while load uses the thread context class loader.
     */
    public static String getPrivacyAgreement() {
        try (InputStream in = PrivacyInfoHelper.class.getClassLoader().
                getResourceAsStream("META-INF/kd/epm/epic/AgreementContent.json")) {
            if (in != null) {
                String content = IOUtils.toString(in, DEFAULT_CHARSET);
                if (StringUtils.isEmpty(content)) {
                    return "";
                }
                JSONObject jsonObject = JSONObject.parseObject(content);
                JSONObject userAgreementObj = jsonObject.getJSONObject("userAgreement");
                return rebuildContent(userAgreementObj.getString("content"));
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    // replaces each {{key}} placeholder with its value from the privacy config
    private static String rebuildContent(String content) {
        if (content == null) {
            return "";
        }
        Properties properties = PrivacyInfoHelper.load("epic-privacy-config.properties");
        List<String> keys = Arrays.asList(
                "privacy_3518128225301807104",
                "privacy_blank",
                "privacy_3515726087781072896",
                "privacy_3515729708820185088",
                "privacy_3555465010383933440",
                "privacy_3555462382394523648",
                "eb_doc_blank",
                "trust_html",
                "privacy_email"
        );

        // Replacements run in list order, starting from the raw content. A key missing from the
        // properties becomes "", so its placeholder is removed: "Mail {{privacy_email}}" with no
        // such property becomes "Mail ".
        return keys.stream()
                .reduce(content, (result, key) ->
                        result.replace("{{" + key + "}}", safeGetProperty(properties, key)));
    }

    private static String safeGetProperty(Properties properties, String key) {
        return Optional.ofNullable(properties.getProperty(key)).orElse("");
    }

    public static Properties load(String fileName) {
        return load(fileName, DEFAULT_CHARSET);
    }

    /**
     * On a cache hit, the same Properties instance is returned to every caller, so changes made
     * through it are seen by later callers. A missing resource throws RuntimeException, and an
     * IOException is wrapped in one. Nothing is cached when loading fails.
     */
    public static Properties load(String fileName, String charset) {
        String cacheKey = fileName + "|" + charset;
        Properties cachedProps = PROPERTIES_CACHE.get(cacheKey);
        if (cachedProps != null) {
            return cachedProps;
        }

        Properties props = new Properties();
        InputStream inputStream = null;
        InputStreamReader reader = null;

        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            inputStream = classLoader.getResourceAsStream(fileName);
            if (inputStream == null) {
                throw new RuntimeException("Properties file not found: " + fileName);
            }
            reader = new InputStreamReader(inputStream, charset);
            props.load(reader);

            PROPERTIES_CACHE.put(cacheKey, props);
            return props;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties file: " + fileName, e);
        } finally {
            // The reader is closed first. The stream is closed separately in case creating the
            // reader failed, for example because of an unsupported charset, and left only the
            // stream open.
            closeQuietly(reader);
            closeQuietly(inputStream);
        }
    }

    public static String getProperty(String fileName, String key) {
        return getProperty(fileName, key, DEFAULT_CHARSET);
    }

    public static String getProperty(String fileName, String key, String charset) {
        Properties props = load(fileName, charset);
        // Returns null when the key is absent.
        return props.getProperty(key);
    }

    /**
     * The argument order is key, then default value, then charset.
     */
    public static String getProperty(String fileName, String key, String defaultValue, String charset) {
        Properties props = load(fileName, charset);
        return props.getProperty(key, defaultValue);
    }

    public static Properties reload(String fileName) {
        return reload(fileName, DEFAULT_CHARSET);
    }

    /**
     * If the file is gone, load throws and the old entry stays evicted.
     */
    public static Properties reload(String fileName, String charset) {
        String cacheKey = fileName + "|" + charset;
        PROPERTIES_CACHE.remove(cacheKey);
        return load(fileName, charset);
    }

    public static void clearCache() {
        PROPERTIES_CACHE.clear();
    }

    /**
     * Returns a live view of the cache keys in "name|charset" form. Removing a key from this set
     * also evicts its entry.
     */
    public static Set<String> getCachedFiles() {
        return PROPERTIES_CACHE.keySet();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}

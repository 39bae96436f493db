// Stand-in for the base module's app parameter reader: a system property named by the parameter
// key wins, else the key in the classpath file epic-settings.properties.
package kd.epm.epbs.business.paramsetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class EpicParamEnumHelper {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = EpicParamEnumHelper.class.getClassLoader().getResourceAsStream("epic-settings.properties")) {
            if (in != null) {
                SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the key (keys are unique across groups), or null when unset. */
    public static String getValue(String group, String key) {
        return read(key);
    }

    static String read(String key) {
        String value = System.getProperty(key);
        return value != null ? value : SETTINGS.getProperty(key);
    }
}

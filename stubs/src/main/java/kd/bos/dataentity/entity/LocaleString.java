// Stand-in for the host platform's multi-language text value.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(DEFAULT_LANG, text);
    }

    @Override
    public String toString() {
        // Uses zh_CN or the first text; the platform uses the request language.
        String text = containsKey(DEFAULT_LANG) || isEmpty() ? get(DEFAULT_LANG) : values().iterator().next();
        return text == null ? "" : text;
    }
}

// Stand-in for the host platform's multi-language text: language tag to text; toString gives the current language's text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
}

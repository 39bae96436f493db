// Stand-in for the host platform's text resources (kd.bos.dataentity.resource.ResManager); gives the built-in text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        // Ignores key and project; the platform looks the text up by key.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

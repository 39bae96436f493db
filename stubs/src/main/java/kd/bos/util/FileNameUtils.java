// Stand-in for the host platform's attachment path naming (kd.bos.util.FileNameUtils).
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, String pkId, String name) {
        return String.join("/", tenantId, accountId, appId, formId, pkId, name);
    }
}

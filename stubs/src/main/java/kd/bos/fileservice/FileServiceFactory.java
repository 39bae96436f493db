// Stand-in for the host platform's file service factory (kd.bos.fileservice.FileServiceFactory).
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}

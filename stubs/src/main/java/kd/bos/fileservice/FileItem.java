// Stand-in for the host platform's file upload item (kd.bos.fileservice.FileItem).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    /**
     * The name argument is dropped in this stub, unlike the platform's FileItem, which keeps it
     * and returns it from getFileName.
     */
    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}

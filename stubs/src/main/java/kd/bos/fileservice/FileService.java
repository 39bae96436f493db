// Stand-in for the host platform's attachment file service (kd.bos.fileservice.FileService); keeps files in memory.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService() {
    }

    public String upload(FileItem item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            InputStream in = item.getInputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Ignores createNewFileWhenExists and overwrites the path; the platform then stores a new
        // file instead.
        files.put(item.getPath(), out.toByteArray());
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}

// Stand-in for the base module's workbook file writer: saves the workbook in the host's temp-file cache and returns its download URL.
package kd.epm.epbs.common.excelimport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.cache.CacheFactory;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class POIUtils {

    private static final int TIMEOUT_SECONDS = 7200;

    public static String writeFile(SXSSFWorkbook workbook, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } finally {
            workbook.dispose();
            workbook.close();
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(name + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT_SECONDS);
    }
}

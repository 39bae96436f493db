// Stand-in for the base module's Excel import job: reads the uploaded workbook (temp-file URL in param
// "url") under the template's header rows and runs the handler; the result data is row -> message.
package kd.epm.epbs.business.impor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.util.job.JobResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class ExcelImportTask extends AbstractEpbsTask {

    public static final String URL = "url";

    protected abstract ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> params);

    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> params) throws KDException {
        ExcelImportHandler<?, ?> handler = getExcelImportHandler(params);
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) params.get(URL));
        if (in == null) {
            throw new KDBizException("导入文件不存在或已过期。");
        }
        ValidResult<String> valid;
        try (Workbook workbook = WorkbookFactory.create(in)) {
            valid = handler.importData(new WorkBookData(readRows(workbook.getSheetAt(0), handler.getContext())));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        JobResult result = new JobResult("200");
        result.setData(valid.getValidResultMap());
        return result;
    }

    /** One map per row below the header row: field key -> trimmed cell text; blank cells are left out. */
    private static List<Map<String, Object>> readRows(Sheet sheet, ImportContext<?> context) {
        Map<String, Header> columns = context.getTemplateData(true).getSheetHeaderMap();
        DataFormatter formatter = new DataFormatter();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int r = context.getHeaderRowIndex() + 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            Map<String, Object> data = new HashMap<>();
            for (Map.Entry<String, Header> column : columns.entrySet()) {
                Cell cell = row == null ? null : row.getCell(Integer.parseInt(column.getKey()));
                String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                if (!text.isEmpty()) {
                    data.put(column.getValue().getColumnNum(), text);
                }
            }
            rows.add(data);
        }
        return rows;
    }
}

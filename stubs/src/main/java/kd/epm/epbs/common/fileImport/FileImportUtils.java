// Stand-in for the base module's import template writer (Apache POI): row 0 the name, row 1 the sheet
// note, row 2 the titles with their notes, row 3 the field keys (hidden), data from row 4.
package kd.epm.epbs.common.fileImport;

import java.util.Map;

import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class FileImportUtils {

    public static final int TITLE_ROW = 2;
    public static final int KEY_ROW = 3;

    private final ImportEntity entity;

    private FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    public static FileImportUtils getInstance(ImportEntity entity) {
        return new FileImportUtils(entity);
    }

    public SXSSFWorkbook createImportTemplate() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(String.valueOf(entity.getTemplateName())));
        setCellStringValue(getCell(getRow(sheet, 0), 0), entity.getTemplateName());
        setCellStringValue(getCell(getRow(sheet, 1), 0), entity.getSheetNotes());
        CellStyle gray = workbook.createCellStyle();
        gray.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        gray.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            int col = Integer.parseInt(e.getKey());
            Header header = e.getValue();
            Cell title = getCell(getRow(sheet, TITLE_ROW), col);
            setCellStringValue(title, header.getTitle());
            title.setCellStyle(gray);
            if (header.getComment() != null) {
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(col);
                anchor.setCol2(col + 3);
                anchor.setRow1(TITLE_ROW);
                anchor.setRow2(TITLE_ROW + 3);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(workbook.getCreationHelper().createRichTextString(header.getComment()));
                title.setCellComment(comment);
            }
            setCellStringValue(getCell(getRow(sheet, KEY_ROW), col), header.getColumnNum());
            sheet.setColumnWidth(col, 20 * 256);
        }
        getRow(sheet, KEY_ROW).setZeroHeight(true);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (Map.Entry<Integer, String[]> e : entity.getComboBoxList().entrySet()) {
            CellRangeAddressList range = new CellRangeAddressList(KEY_ROW + 1, 65535, e.getKey(), e.getKey());
            sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(e.getValue()), range));
        }
        return workbook;
    }

    /** The row at the index, created when missing. */
    public Row getRow(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row == null ? sheet.createRow(index) : row;
    }

    /** The cell at the index, created when missing. */
    public Cell getCell(Row row, int index) {
        Cell cell = row.getCell(index);
        return cell == null ? row.createCell(index) : cell;
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value == null ? "" : value);
    }
}

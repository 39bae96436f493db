/*
 * Round-trips members of the Period dimension (11002), view 12002, through Excel. The export task
 * writes the view to a temporary file whose rows are read back. Import fills the generated
 * template with rows, writes it, runs the import task and returns a map from sheet row number to
 * error message. The members helper reads the stored members back for checking.
 */
package kd.epm.epic.business.dimension.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.dimension.export.EpicMemberExcelExportHelper;
import kd.epm.epic.business.dimension.export.EpicMemberExportTask;
import stubs.remote.AgentServer;

public class MemberExcelTest {

    static {
        // the host web (epic.host.url) is the base of the links that the files are handed out under
        AgentServer.start();
    }

    /** Each sheet row from the given index as its cell texts. */
    public static List<List<String>> rows(String url, int from) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            // The index is zero-based; a missing row in between makes getRow return null and the
            // read fail. Each row is read up to its own last cell, so rows may differ in width.
            for (int r = from; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
                    cells.add(new DataFormatter().formatCellValue(sheet.getRow(r).getCell(c)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /** The member template of the Period dimension's view, filled with the rows and uploaded. */
    static Object importRows(String[]... data) throws Exception {
        FileImportUtils utils = FileImportUtils.getInstance(new EpicMemberExcelImportTask().getMemberContext(11002L, 12002L).getTemplateData(true));
        SXSSFWorkbook wb = utils.createImportTemplate();
        for (int r = 0; r < data.length; r++) {
            // Data starts at sheet index 4, the fifth row, and errors are keyed by one-based row
            // number, so the first data row is reported as "5". For example, M05 at index 7 is
            // reported as "8".
            Row row = utils.getRow(wb.getSheetAt(0), 4 + r);
            for (int c = 0; c < data[r].length; c++) {
                utils.setCellStringValue(utils.getCell(row, c), data[r][c]);
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("url", POIUtils.writeFile(wb, "members"));
        params.put("dimensionId", 11002L);
        params.put("viewId", 12002L);
        params.put("isAddNew", false);
        EpicMemberExcelImportTask task = new EpicMemberExcelImportTask();
        task.execute(RequestContext.get(), params);
        // The job result is the map from row number to error message, empty when every row
        // imports.
        return task.getJobResult().getData();
    }

    static Map<String, DynamicObject> members() {
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("epic_member", "id,number,name,parent,longnumber,level,dseq,isleaf,enable",
                new QFilter("dimension", "=", 11002L).toArray());
        for (DynamicObject row : rows) {
            // put returns the previous row for a number, so any non-null value means a duplicate
            // number and fails the test.
            assertEquals(null, map.put(row.getString("number"), row), "one row per number");
        }
        return map;
    }

    @Test
    void exportWritesTheViewInTreeOrderUnderTheHeader() throws Exception {
        SampleStore.synced();
        Map<String, Object> params = new HashMap<>();
        // An empty memberIds list still yields the whole view, as the row count below shows.
        params.put("PARAM_CTX", ObjectSerialUtil.serializedBytes(new EpicMemberExcelExportHelper()));
        params.put("dimensionId", 11002L);
        params.put("viewId", 12002L);
        params.put("memberIds", new ArrayList<Long>());
        EpicMemberExportTask task = new EpicMemberExportTask();
        task.execute(RequestContext.get(), params);

        // Reading from index 2 puts the display header first and the field keys second.
        List<List<String>> rows = rows((String) task.getJobResult().getData(), 2);
        assertEquals(Arrays.asList("*编码", "*名称", "上级编码", "别名", "状态", "说明", "语义标签", "最后修改人", "最后修改时间"), rows.get(0));
        assertEquals(Arrays.asList("number", "name", "parent.number"), rows.get(1).subList(0, 3));
        assertEquals(Arrays.asList("Period", "期间", "", "", "可用"), rows.get(2).subList(0, 5));
        // Numbers are indented two spaces per level below the root: Q1 gets two spaces and the
        // months get four.
        assertEquals(Arrays.asList("  Q1", "第一季度", "Period"), rows.get(3).subList(0, 3));
        assertEquals(Arrays.asList("    M01", "    M02", "    M03"), Arrays.asList(rows.get(4).get(0), rows.get(5).get(0), rows.get(6).get(0)));
        // Two header rows plus Period, Q1 and three months make 7 rows.
        assertEquals(7, rows.size());
    }

    @Test
    void importAddsAndUpdatesMembersAndReportsBadRows() throws Exception {
        SampleStore.synced();
        Object result = importRows(
                new String[]{"Q2", "第二季度", "Period"},
                new String[]{"M04", "4月", "Q2"},
                new String[]{"M01", "一月", "Q1"},
                new String[]{"M05", "", "Q2"});

        Map<String, String> expected = new HashMap<>();
        expected.put("8", "名称为空。");
        // Only M05, with an empty name, fails; the other rows import, and M01 is renamed.
        assertEquals(expected, result);
        Map<String, DynamicObject> m = members();
        assertEquals("一月", m.get("M01").getString("name"));
        DynamicObject q2 = m.get("Q2");
        // Q2 hangs under Period with a "!"-joined long number, level 2 and dseq 2 after Q1. It is
        // not a leaf because M04 was imported under it, and enable is "1".
        assertEquals(Arrays.asList(m.get("Period").getLong("id"), "Period!Q2", 2, 2, false, "1"),
                Arrays.asList(q2.getLong("parent"), q2.getString("longnumber"), q2.getInt("level"), q2.getInt("dseq"), q2.getBoolean("isleaf"), q2.getString("enable")));
        DynamicObject m04 = m.get("M04");
        // M04 is Q2's first child, so it has dseq 1, level 3 and is a leaf.
        assertEquals(Arrays.asList(q2.getLong("id"), "Period!Q2!M04", 3, 1, true),
                Arrays.asList(m04.getLong("parent"), m04.getString("longnumber"), m04.getInt("level"), m04.getInt("dseq"), m04.getBoolean("isleaf")));
        assertEquals(false, m.containsKey("M05"));
    }

    @Test
    void importRejectsBadCodesMissingParentsCyclesAndDuplicates() throws Exception {
        SampleStore.synced();
        Object result = importRows(
                new String[]{"A 1", "带空格", ""},
                new String[]{"A!1", "分隔符", ""},
                new String[]{"X1", "无上级", "NOPE"},
                new String[]{"C1", "环1", "C2"},
                new String[]{"C2", "环2", "C1"},
                new String[]{"D1", "重复", "Period"},
                new String[]{"D1", "重复", "Period"},
                new String[]{"K1", "下级", "X1"});

        // The first D1, on row 10, succeeds and only its repeat on row 11 is reported; K1 on row
        // 12 fails because its parent X1 failed on row 7.
        Map<String, String> r = new HashMap<>();
        r.put("5", "请重新输入编码，避免使用换行符或空格。");
        r.put("6", "编码不能包含特殊字符“!”。");
        r.put("7", "上级编码不存在。");
        // the cycle message on row 8 is overwritten by "parent failed" as the recursion unwinds
        r.put("8", "上级导入失败。");
        r.put("9", "上级导入失败。");
        r.put("11", "编码重复。");
        r.put("12", "上级导入失败。");
        assertEquals(r, result);
        // Only D1 is stored; the cycle members and the child of a failed parent are not.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(members().containsKey("D1"), members().containsKey("C1"), members().containsKey("K1")));
    }
}

/*
 * Exports stored indicators to Excel through EpicIndicatorExportTask, checks the sheet rows, then
 * edits the exported workbook and imports it again with EpicIndicatorExcelImportTask. store() puts
 * two indicators into the synced sample store, export() returns the temp-cache link, and
 * indicators() snapshots every stored indicator so that a round trip can be compared for equality.
 * The import test deletes all indicators first, so only the file's content comes back, and it adds
 * one row with an unknown group to check the per-row errors.
 */
package kd.epm.epic.business.indicator.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.indicator.export.EpicIndicatorExcelExportHelper;
import kd.epm.epic.business.indicator.export.EpicIndicatorExportTask;
import stubs.remote.AgentServer;

import static kd.epm.epic.business.dimension.imports.MemberExcelTest.rows;

class IndicatorExcelTest {

    static {
        // the host web (epic.host.url) is the base of the links that the files are handed out under
        AgentServer.start();
    }

    /**
     * This order is shared by store(), which sets the values array by position, and indicators(),
     * which reads the fields back.
     */
    static final String FIELDS = "number,name,type,group,datamodel,metric,datatype,aggtype,unittype,precision,showunit,description";

    /** Synced models, group G01 and two base indicators on SALES_FACT; their ids. */
    static List<Long> store() {
        SampleStore.synced();
        DynamicObject group = new DynamicObject("epic_indicator_group");
        group.set("id", 501L);
        group.set("number", "G01");
        SaveServiceHelper.save(new DynamicObject[]{group});
        List<Long> ids = new ArrayList<>();
        // Each tuple is number, name, precision, and one code used for both aggtype and showunit.
        // For REV that is precision 2 and code "3".
        for (String[] v : new String[][]{{"REV", "销售收入", "2", "3"}, {"REV_AVG", "平均收入", "0", "1"}}) {
            DynamicObject ind = new DynamicObject("epic_indicator");
            Object[] values = {v[0], new LocaleString(v[1]), "1", 501L, 3001L, "amount", "1", v[3], "1", Integer.valueOf(v[2]), v[3], new LocaleString("按组织")};
            for (int i = 0; i < values.length; i++) {
                ind.set(FIELDS.split(",")[i], values[i]);
            }
            // Entity gets default member E01 and Year gets none. The export writes them as
            // "Entity:E01;Year".
            DynamicObject dim = ind.getDynamicObjectCollection("dimlist").addNew();
            dim.set("dimnumber", "Entity");
            dim.set("member", "E01");
            dim.set("dimname", "组织");
            dim.set("refdim", 11003L);
            dim = ind.getDynamicObjectCollection("dimlist").addNew();
            dim.set("dimnumber", "Year");
            dim.set("dimname", "年度");
            dim.set("refdim", 11001L);
            // The in-filter is written to the sheet as "Account:A001,A002".
            DynamicObject filter = ind.getDynamicObjectCollection("filterlist").addNew();
            filter.set("filterdim", "Account");
            filter.set("qcp", "in");
            filter.set("filtervalue", "A001,A002");
            SaveServiceHelper.save(new DynamicObject[]{ind});
            ids.add(ind.getLong("id"));
        }
        return ids;
    }

    static String export(List<Long> ids) {
        Map<String, Object> params = new HashMap<>();
        // The task takes a serialised helper under PARAM_CTX and the ids to export under
        // indicatorIds.
        params.put("PARAM_CTX", ObjectSerialUtil.serializedBytes(new EpicIndicatorExcelExportHelper()));
        params.put("indicatorIds", ids);
        EpicIndicatorExportTask task = new EpicIndicatorExportTask();
        task.execute(RequestContext.get(), params);
        // The job's data is the temp-cache link to the workbook.
        return (String) task.getJobResult().getData();
    }

    /** Each stored indicator as its fields and entry rows, by number. */
    static Map<String, List<Object>> indicators() {
        Map<String, List<Object>> map = new HashMap<>();
        for (DynamicObject ind : BusinessDataServiceHelper.load("epic_indicator", FIELDS, null)) {
            List<Object> values = new ArrayList<>();
            for (String f : FIELDS.split(",")) {
                values.add(ind.getString(f));
            }
            for (DynamicObject d : ind.getDynamicObjectCollection("dimlist")) {
                values.addAll(Arrays.asList(d.getString("dimnumber"), d.getString("member"), d.getString("dimname"), d.getLong("refdim")));
            }
            for (DynamicObject d : ind.getDynamicObjectCollection("filterlist")) {
                values.addAll(Arrays.asList(d.getString("filterdim"), d.getString("qcp"), d.getString("filtervalue")));
            }
            map.put(ind.getString("number"), values);
        }
        return map;
    }

    @Test
    void exportWritesIndicatorsUnderTheTemplate() throws Exception {
        List<List<String>> rows = rows(export(store()), 2);
        assertEquals(Arrays.asList("*编码", "*名称", "*指标类型", "*指标分组编码", "*体系编码", "*数据模型编码", "度量", "指标类别", "聚合方式"),
                rows.get(0).subList(0, 9));
        // Codes are written with their labels, such as aggtype "3" as "3-平均". Referenced ids
        // appear as numbers: group 501 as G01 and data model 3001 as SALES_FACT. Precision 2
        // prints as "2".
        assertEquals(Arrays.asList("REV", "销售收入", "1-基础指标", "G01", "FIN01", "SALES_FACT", "amount", "1-数值型", "3-平均", "1-金额", "",
                "2", "3-万", "按组织", "Entity:E01;Year", "Account:A001,A002"), rows.get(2).subList(0, 16));
        assertEquals("REV_AVG", rows.get(3).get(0));
        // Two rows come before the data, then one row for each indicator.
        assertEquals(4, rows.size());
    }

    @Test
    void exportReimportsIntoAnEmptyStoreAndUnknownGroupIsReported() throws Exception {
        String url = export(store());
        Map<String, List<Object>> before = indicators();
        // Deleting everything before the import means the equality check below only passes if the
        // import rebuilt every field and entry row.
        DeleteServiceHelper.delete("epic_indicator", null);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Workbook wb = WorkbookFactory.create(cache.getInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            // Sheet index 6 is the seventh row, so the error map key "7" counts rows from 1. Blank
            // rows remain between the exported data and this row.
            Row row = sheet.createRow(6);
            // Group GX does not exist, so this row fails while the exported rows still import.
            String[] cells = {"BAD", "坏分组", "1", "GX", "FIN01", "SALES_FACT", "amount", "", "", "", "", "", "", "", "Entity"};
            for (int c = 0; c < cells.length; c++) {
                row.createCell(c).setCellValue(cells[c]);
            }
            wb.write(out);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("url", cache.saveAsFullUrl("indicators.xlsx", new ByteArrayInputStream(out.toByteArray()), 600));
        params.put("isAddNew", true);
        EpicIndicatorExcelImportTask task = new EpicIndicatorExcelImportTask();
        task.execute(RequestContext.get(), params);

        Map<String, String> expected = new HashMap<>();
        expected.put("7", "指标分组编码「GX」不存在。");
        // Only the bad row is reported, keyed by its row number.
        assertEquals(expected, task.getJobResult().getData());
        // The reimported indicators match the snapshot taken before the delete.
        assertEquals(before, indicators());
    }
}

/*
 * Writes the selected indicators into an Excel workbook laid out like the indicator import
 * template. downIndicatorExcel takes the template and its header map from the import context. It
 * preloads dimlist and filterlist entries as per-indicator strings, then queries the main fields
 * and fills one sheet row per indicator, column by column. getShowValue and the format methods
 * turn combo codes into "code-label" text. The workbook is finally written through POIUtils, and
 * its result is returned; the class is Serializable because EpicIndicatorExportTask receives it in
 * serialized form.
 */
package kd.epm.epic.business.indicator.export;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epic.business.indicator.imports.EpicIndicatorExcelImportTask;
import kd.epm.epic.business.indicator.imports.EpicIndicatorImportContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 指标Excel导出辅助类
 *
 */
public class EpicIndicatorExcelExportHelper implements Serializable {

    /**
     * Instances are serialized into the job parameters and deserialized by
     * EpicIndicatorExportTask.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Entity name shared by the main query and both entry loads.
     */
    private static final String EPIC_INDICATOR_ENTITY = "epic_indicator";

    /**
     * 获取过滤条件
     *
     */
    protected QFilter getQFilter(Long[] pkIds) {
        // A null or empty id array yields null, which downIndicatorExcel turns into a "no data to
        // export" error.
        if (pkIds != null && pkIds.length > 0) {
            return new QFilter("id", "in", pkIds);
        }
        return null;
    }

    /**
     * 导出指标Excel文件
     *
     */
    public String downIndicatorExcel(Long[] pkIds) {
        try {
            Thread.sleep(5000);
            // The template and header map come from the import task's context, so exported columns
            // line up with what import expects.
            EpicIndicatorImportContext context = new EpicIndicatorExcelImportTask().getIndicatorContext();
            ImportEntity importEntity = context.getTemplateData(false);
            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            // 创建模板文件
            SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
            // Only the first sheet of the template is filled.
            SXSSFSheet sheet = workbook.getSheetAt(0);

            // 构建过滤条件
            QFilter qFilter = getQFilter(pkIds);
            // This check runs before Arrays.asList, so a null pkIds array never reaches it.
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "EpicIndicatorExcelExportHelper_20", "epm-epic-business"));
            }

            List<Long> ids = Arrays.asList(pkIds);

            // 准备特殊字段的数据
            Map<Long, String> dimlistMap = getDimlistExportData(ids);
            Map<Long, String> filterlistMap = getFilterlistExportData(ids);

            // These names must match the header columnNum values that getShowValue looks up;
            // "dimlist" and "filterlist" are absent here because the preloaded maps supply them.
            String selectFields = "id,number,name,type,group.number,datamodel.model.shownumber,datamodel.number,metric,datatype,aggtype,unittype,indicatorformula,precision,showunit,description,modifier.name,modifytime";
            // Data starts two rows below the header row index of 2, at sheet row index 4.
            int rowIndex = getHeaderRowIndex() + 2;

            // 查询数据
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IndicatorExcelExportHelper",
                    EPIC_INDICATOR_ENTITY,
                    selectFields,
                    qFilter.toArray(),
                    null)) {
                // Rows are written in DataSet order, one sheet row per indicator, with rowIndex
                // advancing after each.
                for (Row rowData : dataSet) {
                    org.apache.poi.ss.usermodel.Row row = fileImportUtils.getRow(sheet, rowIndex);
                    Long id = rowData.getLong("id");

                    // 遍历所有表头列
                    for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                        String key = headerEntry.getKey();
                        Header header = headerEntry.getValue();
                        String columnNum = header.getColumnNum();

                        // The header map key is the column index as text; a non-numeric key
                        // throws, and the outer handler wraps that in KDBizException.
                        Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
                        String cellValue;

                        // 处理特殊字段
                        if ("dimlist".equals(columnNum)) {
                            cellValue = dimlistMap.getOrDefault(id, "");
                        } else if ("filterlist".equals(columnNum)) {
                            cellValue = filterlistMap.getOrDefault(id, "");
                        } else {
                            cellValue = getShowValue(rowData, columnNum);
                        }

                        fileImportUtils.setCellStringValue(cell, cellValue);
                    }

                    // 定期flush以避免内存问题
                    if (rowIndex % 1000 == 0) {
                        sheet.flushRows(1000);
                    }
                    rowIndex++;
                }
            }

            // 写入文件
            try {
                // An IOException from writing is rethrown as KDBizException with its message.
                return POIUtils.writeFile(workbook, importEntity.getTemplateName());
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取展示值
     *
     */
    protected String getShowValue(Row rowData, String columnNum) {
        // modifytime is formatted per call as "yyyy-MM-dd HH:mm:ss"; a null or non-Date value
        // gives "".
        if ("modifytime".equals(columnNum)) {
            // 最后修改时间格式化为yyyy-MM-dd HH:mm:ss
            Object dateObj = rowData.get(columnNum);
            if (dateObj instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) dateObj);
            }
            return "";
        } else if ("type".equals(columnNum)) {
            return formatTypeValue(rowData.getString(columnNum));
        } else if ("datatype".equals(columnNum)) {
            return formatDatatypeValue(rowData.getString(columnNum));
        } else if ("aggtype".equals(columnNum)) {
            return formatAggtypeValue(rowData.getString(columnNum));
        } else if ("unittype".equals(columnNum)) {
            return formatUnittypeValue(rowData.getString(columnNum));
        } else if ("showunit".equals(columnNum)) {
            return formatShowunitValue(rowData.getString(columnNum));
        } else {
            // 普通字段显示原值
            Object value = rowData.get(columnNum);
            if (value == null) {
                return "";
            }
            return String.valueOf(value);
        }
    }

    /**
     * 格式化下拉值为 value-label 格式
     */
    private static String formatCombo(String value, String name) {
        // Example: ("2", "比率型") gives "2-比率型".
        return value + "-" + name;
    }

    /**
     * 格式化指标类型值
     *
     */
    private static String formatTypeValue(String value) {
        // All five format methods follow one pattern: null gives "", a known code gives
        // "code-label", and an unknown code is returned unchanged. Here the codes are "1" basic
        // and "2" composite.
        if (value == null) {
            return "";
        }
        switch (value) {
            case "1":
                return formatCombo("1", ResManager.loadKDString("基础指标", "EpicIndicatorExcelExportHelper_1", "epm-epic-business"));
            case "2":
                return formatCombo("2", ResManager.loadKDString("复合指标", "EpicIndicatorExcelExportHelper_2", "epm-epic-business"));
            default:
                return value;
        }
    }

    /**
     * 格式化数据类型值
     *
     */
    private static String formatDatatypeValue(String value) {
        // "2" is the ratio code that IndicatorValidator.DATATYPE_RATIO checks.
        if (value == null) {
            return "";
        }
        switch (value) {
            case "1":
                return formatCombo("1", ResManager.loadKDString("数值型", "EpicIndicatorExcelExportHelper_3", "epm-epic-business"));
            case "2":
                return formatCombo("2", ResManager.loadKDString("比率型", "EpicIndicatorExcelExportHelper_4", "epm-epic-business"));
            default:
                return value;
        }
    }

    /**
     * 格式化聚合方式值
     *
     */
    private static String formatAggtypeValue(String value) {
        // Codes "1" to "5" map to sum, count, average, max and min.
        if (value == null) {
            return "";
        }
        switch (value) {
            case "1":
                return formatCombo("1", ResManager.loadKDString("求和", "EpicIndicatorExcelExportHelper_5", "epm-epic-business"));
            case "2":
                return formatCombo("2", ResManager.loadKDString("计数", "EpicIndicatorExcelExportHelper_6", "epm-epic-business"));
            case "3":
                return formatCombo("3", ResManager.loadKDString("平均", "EpicIndicatorExcelExportHelper_7", "epm-epic-business"));
            case "4":
                return formatCombo("4", ResManager.loadKDString("最大", "EpicIndicatorExcelExportHelper_8", "epm-epic-business"));
            case "5":
                return formatCombo("5", ResManager.loadKDString("最小", "EpicIndicatorExcelExportHelper_9", "epm-epic-business"));
            default:
                return value;
        }
    }

    /**
     * 格式化单位类型值
     *
     */
    private static String formatUnittypeValue(String value) {
        // Codes "1" to "3" map to amount, quantity and numeric.
        if (value == null) {
            return "";
        }
        switch (value) {
            case "1":
                return formatCombo("1", ResManager.loadKDString("金额", "EpicIndicatorExcelExportHelper_10", "epm-epic-business"));
            case "2":
                return formatCombo("2", ResManager.loadKDString("数量", "EpicIndicatorExcelExportHelper_11", "epm-epic-business"));
            case "3":
                return formatCombo("3", ResManager.loadKDString("数值", "EpicIndicatorExcelExportHelper_12", "epm-epic-business"));
            default:
                return value;
        }
    }

    /**
     * 格式化展示单位值
     *
     */
    private static String formatShowunitValue(String value) {
        if (value == null) {
            return "";
        }
        // Code "7" is the percent unit that IndicatorValidator requires for ratio indicators.
        switch (value) {
            case "1":
                return formatCombo("1", ResManager.loadKDString("原值", "EpicIndicatorExcelExportHelper_13", "epm-epic-business"));
            case "2":
                return formatCombo("2", ResManager.loadKDString("千", "EpicIndicatorExcelExportHelper_14", "epm-epic-business"));
            case "3":
                return formatCombo("3", ResManager.loadKDString("万", "EpicIndicatorExcelExportHelper_15", "epm-epic-business"));
            case "4":
                return formatCombo("4", ResManager.loadKDString("十万", "EpicIndicatorExcelExportHelper_16", "epm-epic-business"));
            case "5":
                return formatCombo("5", ResManager.loadKDString("百万", "EpicIndicatorExcelExportHelper_17", "epm-epic-business"));
            case "6":
                return formatCombo("6", ResManager.loadKDString("亿", "EpicIndicatorExcelExportHelper_18", "epm-epic-business"));
            case "7":
                return formatCombo("7", ResManager.loadKDString("百分比", "EpicIndicatorExcelExportHelper_19", "epm-epic-business"));
            default:
                return value;
        }
    }

    /**
     * 获取dimlist字段的导出数据
     * 格式: dimnumber1:member1;dimnumber2:member2
     *
     */
    protected Map<Long, String> getDimlistExportData(List<Long> indicatorIds) {
        // Rows are joined with ";", and ":member" is added only when the member is non-empty.
        // Example: (D1, M1) and (D2, "") give "D1:M1;D2".
        Map<Long, String> result = new HashMap<>(indicatorIds.size());

        QFilter qFilter = new QFilter("id", "in", indicatorIds);
        DynamicObject[] indicators = BusinessDataServiceHelper.load(
                EPIC_INDICATOR_ENTITY,
                "id,dimlist.dimnumber,dimlist.member",
                qFilter.toArray());

        for (DynamicObject indicator : indicators) {
            Long id = indicator.getLong("id");
            DynamicObjectCollection dimlist = indicator.getDynamicObjectCollection("dimlist");

            // Indicators with no dimension rows get no map entry.
            if (dimlist != null && !dimlist.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < dimlist.size(); i++) {
                    DynamicObject dim = dimlist.get(i);
                    if (i > 0) {
                        sb.append(";");
                    }
                    sb.append(dim.getString("dimnumber"));
                    String member = dim.getString("member");
                    if (member != null && !member.isEmpty()) {
                        sb.append(":").append(member);
                    }
                }
                result.put(id, sb.toString());
            }
        }

        return result;
    }

    /**
     * 获取filterlist字段的导出数据
     * 格式: filterdim1:filtervalue1;filterdim2:filtervalue2
     *
     */
    protected Map<Long, String> getFilterlistExportData(List<Long> indicatorIds) {
        Map<Long, String> result = new HashMap<>(indicatorIds.size());

        QFilter qFilter = new QFilter("id", "in", indicatorIds);
        DynamicObject[] indicators = BusinessDataServiceHelper.load(
                EPIC_INDICATOR_ENTITY,
                "id,filterlist.filterdim,filterlist.filtervalue",
                qFilter.toArray());

        for (DynamicObject indicator : indicators) {
            Long id = indicator.getLong("id");
            DynamicObjectCollection filterlist = indicator.getDynamicObjectCollection("filterlist");

            // Indicators with no filter rows get no map entry.
            if (filterlist != null && !filterlist.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < filterlist.size(); i++) {
                    DynamicObject filter = filterlist.get(i);
                    if (i > 0) {
                        sb.append(";");
                    }
                    // Unlike dimlist, ":" is always written; (F1, "") gives "F1:".
                    sb.append(filter.getString("filterdim")).append(":").append(filter.getString("filtervalue"));
                }
                result.put(id, sb.toString());
            }
        }

        return result;
    }

    /**
     * 获取表头行号
     */
    protected static int getHeaderRowIndex() {
        // The index counts from 0; downIndicatorExcel starts data two rows below it.
        return 2;
    }
}

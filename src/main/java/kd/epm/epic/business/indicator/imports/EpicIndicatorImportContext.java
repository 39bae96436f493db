/*
 * Describes the indicator import template for the import framework. getDefaultHeaderData lists the
 * columns in order with their titles and fill-in notes. createTemplateData takes the base
 * template, adds a sheet note and attaches dropdown lists to the enum columns. The field keys used
 * here are the keys EpicExcelIndicator.of reads, and the leading code of each dropdown entry is
 * what extractComboValue keeps, so all three must change together.
 */
package kd.epm.epic.business.indicator.imports;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class EpicIndicatorImportContext extends ImportContext<EpicExcelIndicator> {

    private final String templateName;
    /**
     * templateName is the title given by the caller; EpicIndicatorExcelImportTask passes the
     * localized word for indicator, and it is only read back afterwards.
     */
    public EpicIndicatorImportContext(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName(){
         return this.templateName;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        // The base template is built first because dealIndicatorImportEntity reads its header map
        // and combo box map before adding the dropdowns.
        ImportEntity importData =  super.createTemplateData(isImport);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。",
                "EpicIndicatorImportContext_1", "epm-epic-business"));
        dealIndicatorImportEntity(importData);
        return importData;
    }

    /**
     * Looks up each enum field's column index in the header map of importData and puts an array of
     * "code-label" choices under that index in the map returned by getComboBoxList; a field
     * missing from the header map gets no dropdown.
     */
    protected void dealIndicatorImportEntity(ImportEntity importData){
        // 枚举值下拉列表

        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();

        Map<String, Integer> headerMap = getHeaderMap(importData);
        // 指标类型
        Integer index = headerMap.get("type");
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("1-基础指标", "EpicIndicatorImportContext_2", "epm-epic-business"),
                    ResManager.loadKDString("2-复合指标", "EpicIndicatorImportContext_3", "epm-epic-business")});
        }
        // 指标类别
        index = headerMap.get("datatype");
        // Codes 1 and 2 here line up with the default of "1" that of() gives an empty datatype
        // cell.
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("1-数值型", "EpicIndicatorImportContext_4", "epm-epic-business"),
                    ResManager.loadKDString("2-比率型", "EpicIndicatorImportContext_5", "epm-epic-business")});
        }
        // 聚合方式
        index = headerMap.get("aggtype");
        if (index != null) {
            // Five choices with codes 1 to 5; an empty aggtype cell defaults to 1 in of().
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("1-求和", "EpicIndicatorImportContext_6", "epm-epic-business"),
                    ResManager.loadKDString("2-计数", "EpicIndicatorImportContext_7", "epm-epic-business"),
                    ResManager.loadKDString("3-平均", "EpicIndicatorImportContext_8", "epm-epic-business"),
                    ResManager.loadKDString("4-最大", "EpicIndicatorImportContext_49", "epm-epic-business"),
                    ResManager.loadKDString("5-最小", "EpicIndicatorImportContext_50", "epm-epic-business")});
        }
        // 单位类型
        index = headerMap.get("unittype");
        if (index != null) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("1-金额", "EpicIndicatorImportContext_9", "epm-epic-business"),
                    ResManager.loadKDString("2-数量", "EpicIndicatorImportContext_10", "epm-epic-business"),
                    ResManager.loadKDString("3-数值", "EpicIndicatorImportContext_11", "epm-epic-business")});
        }
        // 展示单位
        index = headerMap.get("showunit");
        if (index != null) {
            // Seven choices with codes 1 to 7; each code is one character before the dash, so
            // extractComboValue yields it intact.
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("1-原值", "EpicIndicatorImportContext_12", "epm-epic-business"),
                    ResManager.loadKDString("2-千", "EpicIndicatorImportContext_13", "epm-epic-business"),
                    ResManager.loadKDString("3-万", "EpicIndicatorImportContext_14", "epm-epic-business"),
                    ResManager.loadKDString("4-十万", "EpicIndicatorImportContext_51", "epm-epic-business"),
                    ResManager.loadKDString("5-百万", "EpicIndicatorImportContext_52", "epm-epic-business"),
                    ResManager.loadKDString("6-亿", "EpicIndicatorImportContext_53", "epm-epic-business"),
                    ResManager.loadKDString("7-百分比", "EpicIndicatorImportContext_54", "epm-epic-business")});
        }
    }

    @Override
    protected Map<String, Header> getDefaultHeaderData(){
        // LinkedHashMap keeps insertion order, so the put order below is the column order. Keys
        // are the running counter as text, from "0" for number up to "17" for modifytime: 18
        // entries within the initial capacity of 32.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;
        // size++ passes the current value and then advances it, so inserting a column in between
        // shifts the keys of every column after it.
        headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString( "*编码", "EpicIndicatorImportContext_15", "epm-epic-business")
                , ResManager.loadKDString( "必填项。", "EpicIndicatorImportContext_16", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString( "*名称", "EpicIndicatorImportContext_17", "epm-epic-business")
                , ResManager.loadKDString( "必填项。", "EpicIndicatorImportContext_16", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("type", ResManager.loadKDString( "*指标类型", "EpicIndicatorImportContext_18", "epm-epic-business")
                , ResManager.loadKDString( "必填项。1-基础指标，2-复合指标。", "EpicIndicatorImportContext_19", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("group.number", ResManager.loadKDString( "*指标分组编码", "EpicIndicatorImportContext_20", "epm-epic-business")
                , ResManager.loadKDString( "必填项。填写指标分组的编码。", "EpicIndicatorImportContext_21", "epm-epic-business")));
        // datamodel.model.shownumber and datamodel.number are read by of() into modelNumber and
        // datamodelNumber; the notes ask for them for basic indicators.
        headerData.put(String.valueOf(size++), new Header("datamodel.model.shownumber", ResManager.loadKDString( "*体系编码", "EpicIndicatorImportContext_22", "epm-epic-business")
                , ResManager.loadKDString( "基础指标必填。填写数据模型所属体系的编码。", "EpicIndicatorImportContext_23", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("datamodel.number", ResManager.loadKDString( "*数据模型编码", "EpicIndicatorImportContext_24", "epm-epic-business")
                , ResManager.loadKDString( "基础指标必填。填写数据模型的编码。", "EpicIndicatorImportContext_25", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("metric", ResManager.loadKDString( "度量", "EpicIndicatorImportContext_26", "epm-epic-business")
                , ResManager.loadKDString( "基础指标填写度量字段编码。", "EpicIndicatorImportContext_27", "epm-epic-business")));
        // The defaults stated in these notes, 1 for the four enum columns and 10 for precision,
        // are the values of() applies to empty cells.
        headerData.put(String.valueOf(size++), new Header("datatype", ResManager.loadKDString( "指标类别", "EpicIndicatorImportContext_28", "epm-epic-business")
                , ResManager.loadKDString( "默认1（数值型）。1-数值型，2-比率型。", "EpicIndicatorImportContext_29", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("aggtype", ResManager.loadKDString( "聚合方式", "EpicIndicatorImportContext_30", "epm-epic-business")
                , ResManager.loadKDString( "默认1（求和）。1-求和，2-计数，3-平均，4-最大，5-最小。", "EpicIndicatorImportContext_31", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("unittype", ResManager.loadKDString( "单位类型", "EpicIndicatorImportContext_32", "epm-epic-business")
                , ResManager.loadKDString( "默认1（金额）。1-金额，2-数量，3-数值。", "EpicIndicatorImportContext_33", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("indicatorformula", ResManager.loadKDString( "指标公式", "EpicIndicatorImportContext_34", "epm-epic-business")
                , ResManager.loadKDString( "复合指标必填。", "EpicIndicatorImportContext_35", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("precision", ResManager.loadKDString( "精度", "EpicIndicatorImportContext_36", "epm-epic-business")
                , ResManager.loadKDString( "默认10，范围0~16。", "EpicIndicatorImportContext_37", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("showunit", ResManager.loadKDString( "展示单位", "EpicIndicatorImportContext_38", "epm-epic-business")
                , ResManager.loadKDString( "默认1（原值）。1-原值，2-千，3-万，4-十万，5-百万，6-亿，7-百分比。", "EpicIndicatorImportContext_39", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("description", ResManager.loadKDString( "说明", "EpicIndicatorImportContext_40", "epm-epic-business")
                , ResManager.loadKDString( "非必填项，默认无。", "EpicIndicatorImportContext_41", "epm-epic-business")));
        // dimlist and filterlist are free text; of() stores them whole in dimlistStr and
        // filterlistStr without splitting on the ; , or : shown in the notes.
        headerData.put(String.valueOf(size++), new Header("dimlist", ResManager.loadKDString( "分析维度", "EpicIndicatorImportContext_42", "epm-epic-business")
                , ResManager.loadKDString( "格式：字段编码:默认成员，多个用分号分隔。如 dim1:member1;dim2:member2", "EpicIndicatorImportContext_43", "epm-epic-business")));
        headerData.put(String.valueOf(size++), new Header("filterlist", ResManager.loadKDString( "过滤条件", "EpicIndicatorImportContext_44", "epm-epic-business")
                , ResManager.loadKDString( "格式：字段编码:值1,值2，多个用分号分隔。如 dim1:v1,v2;dim2:v3", "EpicIndicatorImportContext_45", "epm-epic-business")));


        // One shared note marks the last two columns as view-only; of() reads neither
        // modifier.name nor modifytime, so values typed there never reach the entity.
        String comment = ResManager.loadKDString( "仅供查看，导入无效。", "EpicIndicatorImportContext_46", "epm-epic-business");
        headerData.put(String.valueOf(size++), new Header("modifier.name", ResManager.loadKDString( "最后修改人", "EpicIndicatorImportContext_47", "epm-epic-business")
                ,  comment));
        headerData.put(String.valueOf(size++), new Header("modifytime", ResManager.loadKDString( "最后修改时间", "EpicIndicatorImportContext_48", "epm-epic-business")
                ,  comment));
        return  headerData;
    }

}

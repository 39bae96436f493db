/*
 * Exports the members of a dimension, or part of one, into an Excel sheet laid out like the member
 * import template. downMemberExcel takes the template from the import context and builds a query
 * filter with getQFilter, which can narrow the export to a focused member's subtree through
 * getViewTreeMember. getExportData loads the rows sorted by level and dseq into id-keyed tree
 * nodes, and buildNodeList links them and flattens them parent-first. Each row is then written
 * column by column through getShowValue. The firstLevel field is shared by every getShowValue call
 * on the same instance.
 */
package kd.epm.epic.business.dimension.export;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.tree.RowTreeNode;
import kd.epm.epic.business.dimension.imports.EpicMemberExcelImportTask;
import kd.epm.epic.business.dimension.imports.EpicMemberImportContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EpicMemberExcelExportHelper implements Serializable {

    private static final long serialVersionUID = -1671520662704135619L;

    private static final String EPIC_MEMBER_ENTITY = "epic_member";

    /**
     * Level of the first row whose number column is formatted. Later numbers are indented relative
     * to it. It is never reset, so a second export on the same instance keeps the earlier value.
     */
    private Integer firstLevel;

    /**
     * 维度成员导出Excel
     */
    public String downMemberExcel(long dimensionId, long viewId, String viewTreeFocusId, Long[] pkIds) {
        // Any failure, including the IOException from writing the file, is rethrown as a
        // KDBizException that carries only the message.
        try {
            EpicMemberImportContext context = new EpicMemberExcelImportTask().getMemberContext(dimensionId, viewId);
            // 模板数据
            ImportEntity importEntity = context.getTemplateData(false);

            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            //创建模板，并获得导出文件工作簿
            SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
            // 书写sheet页数据，默认写第一个页签
            SXSSFSheet sheet = workbook.getSheetAt(0);

            //构造导出查询条件
            QFilter qFilter = this.getQFilter(dimensionId, viewId, viewTreeFocusId, pkIds);

            //根据查询条件获取导出的数据
            Map<Long, RowTreeNode<Row>> nodeMap = getExportData(context, qFilter);

            List<RowTreeNode<Row>> listNode = buildNodeList(nodeMap);
            // Data starts two rows below the header row index. With getHeaderRowIndex returning 2,
            // the first member goes to row index 4.
            int rowIndex = getHeaderRowIndex() + 2;
            org.apache.poi.ss.usermodel.Row row;
            Cell cell;
            for (RowTreeNode<Row> rowTreeNode : listNode) {
                row = fileImportUtils.getRow(sheet, rowIndex);
                Row rowData = rowTreeNode.getRow();
                // 每行写入所有列数据
                for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                    String key = headerEntry.getKey();
                    Header header = headerEntry.getValue();
                    String columnNum = header.getColumnNum();
                    // The header map key is the column position as a string, and columnNum names
                    // the row field shown in that column.
                    cell = fileImportUtils.getCell(row, Integer.parseInt(key));
                    fileImportUtils.setCellStringValue(cell, getShowValue(rowData, columnNum));
                }
                // 每1000行刷写一次磁盘
                if (rowIndex % 1000 == 0) {
                    sheet.flushRows(1000);
                }
                rowIndex++;
            }
            try {
                return POIUtils.writeFile(workbook, importEntity.getTemplateName());
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        } catch (Throwable e) {
            throw new KDBizException(e.getMessage());
        }
    }


    protected DynamicObject getViewTreeMember(String viewTreeFocusId) {
        // The focus id is split on "@", and its second part is parsed as a member id. With no "@",
        // or nothing after it (for example "x@"), null is returned and no subtree applies. A
        // non-numeric part makes parseLong throw.
        if (viewTreeFocusId == null || !viewTreeFocusId.contains("@")) {
            return null;
        }
        String[] ids = viewTreeFocusId.split("@");
        if(ids.length<=1){
            return null;
        }
        return QueryServiceHelper.queryOne(EPIC_MEMBER_ENTITY, "id,view,longnumber", new QFilter("id", "=", Long.parseLong(ids[1])).toArray());

    }

    protected QFilter getQFilter(long dimensionId, long viewId, String viewTreeFocusId, Long[] pkIds) {
        // Explicitly chosen member ids take priority over both the focus and the view.
        if (pkIds != null && pkIds.length > 0) {
            return new QFilter("id", "in", pkIds);
        }
        DynamicObject parent = getViewTreeMember(viewTreeFocusId);
        if (parent != null) {
            long memberViewId = parent.getLong("view");
            String longnumber = parent.getString("longnumber");
            // The subtree is restricted to the parent's own view if it has one, otherwise to the
            // dimension. Descendants match on the longnumber prefix plus "!", and the OR on id
            // adds the parent itself. For example, a parent with "A!B" matches "A!B!C" but not
            // "A!BC".
            if (memberViewId != 0) {
                return new QFilter("view", "=", memberViewId).and(
                        new QFilter("longnumber", "like",longnumber + "!%").or("id", "=", parent.getLong("id")));
            } else {
                return new QFilter("dimension", "=", dimensionId).and(
                        new QFilter("longnumber", "like", longnumber + "!%").or("id", "=", parent.getLong("id")));
            }
        } else {
            // Without a focused member, the whole view is exported, or the whole dimension when
            // viewId is 0.
            if (viewId != 0) {
                return new QFilter("view", "=", viewId);
            } else {
                return new QFilter("dimension", "=", dimensionId);
            }
        }
    }

    protected Map<Long, RowTreeNode<Row>> getExportData(EpicMemberImportContext context, QFilter qFilter) {
        Map<Long, RowTreeNode<Row>> nodeMap = new LinkedHashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MemberExcelExportHelper", EPIC_MEMBER_ENTITY,
                getFields(), qFilter.toArray(), null)) {
            long id;
            long pid;
            // Sorting by level and then dseq fixes the insertion order of the LinkedHashMap. That
            // order decides both the order of the roots and the order of each node's children.
            try (DataSet dataSet1 = dataSet.orderBy(new String[]{"level", "dseq"})) {
                dataSet.close();
                while (dataSet1.hasNext()) {
                    Row rowData = dataSet1.next();
                    id = rowData.getLong("id");
                    pid = rowData.getLong("parent");
                    nodeMap.put(id, new RowTreeNode<>(id, pid, rowData));
                }
            }
        }
        // An empty result stops the export with a localized message instead of writing a sheet
        // that has only headers.
        if (nodeMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "EpicMemberExcelExportHelper_1", "epm-epic-business", new Object[0]));
        }
        return nodeMap;
    }

    protected List<RowTreeNode<Row>> buildNodeList(Map<Long, RowTreeNode<Row>> nodeMap) {
        List<RowTreeNode<Row>> nodeList = new ArrayList<>(10);
        Long id;
        Long parentId;
        RowTreeNode<Row> treeNode;
        RowTreeNode<Row> parentNode;
        // A node is attached under its parent when the parent is also in the result. Otherwise it
        // becomes a root. This includes the top of a focused subtree and any chosen member whose
        // parent was not chosen.
        for (Map.Entry<Long, RowTreeNode<Row>> longRowTreeNodeEntry : nodeMap.entrySet()) {
            RowTreeNode<Row> rowTreeNode = longRowTreeNodeEntry.getValue();
            id = rowTreeNode.getId();
            parentId = rowTreeNode.getPid();
            treeNode = nodeMap.get(id);
            parentNode = nodeMap.get(parentId);
            if (parentNode != null) {
                parentNode.addChild(treeNode);
            } else {
                nodeList.add(treeNode);
            }
        }

        List<RowTreeNode<Row>> listNode = new ArrayList<>(10);
        // Each root is walked in pre-order, so every member is listed directly before its whole
        // subtree.
        for (RowTreeNode<Row> rootNode : nodeList) {
            listNode(rootNode, listNode);
        }
        return listNode;
    }

    private static void listNode(RowTreeNode<Row> node, List<RowTreeNode<Row>> nodeList) {
        nodeList.add(node);
        List<RowTreeNode<Row>> children = node.getChildren();
        for (RowTreeNode<Row> child : children) {
            listNode(child, nodeList);
        }
    }

    protected static int getHeaderRowIndex() {
        return 2;
    }

    protected String getShowValue(Row rowData, String columnNum) {
        // aggoprt codes are shown as the localized name from AggoprtEnum. For enable, "1" shows as
        // available and any other value as disabled. modifytime is formatted to the second, and a
        // null becomes an empty string.
        if ("aggoprt".equals(columnNum)) {
            return AggoprtEnum.getAggport(rowData.getString(columnNum)).getName().loadKDString();
        } else if ("enable".equals(columnNum)) {
            if ("1".equals(rowData.getString(columnNum)))
                return ResManager.loadKDString("可用", "EpicMemberExcelExportHelper_2", "epm-epic-business", new Object[0]);
            else
                return ResManager.loadKDString("禁用", "EpicMemberExcelExportHelper_3", "epm-epic-business", new Object[0]);
        } else if ("modifytime".equals(columnNum)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return rowData.getDate(columnNum) == null ? "" : sdf.format(rowData.getDate(columnNum));
        } else if ("number".equals(columnNum)) {
            // The number is indented two spaces per level below firstLevel. For example, with
            // firstLevel 2, a level-4 member gets four spaces. A level lower than firstLevel gets
            // no indent because the loop does not run.
            int level = rowData.getInteger("level");
            if (firstLevel == null) {
                firstLevel = level;
            }
            StringBuilder spaces = new StringBuilder();
            for (int i = 0; i < (level - firstLevel) * 2; i++) {
                spaces.append(" ");
            }
            return spaces + rowData.getString(columnNum);
        }
        // Other columns show the raw value as text, and a null value becomes an empty string.
        Object value = rowData.get(columnNum);
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * level and dseq are needed for sorting and indentation, and parent is needed to build the
     * tree, whether or not the template shows these fields.
     */
    private static String getFields() {
        return "id,number,name,simplename,enable,level,dseq,description,semantic,parent,parent.number,modifier.name,modifytime";
    }
}

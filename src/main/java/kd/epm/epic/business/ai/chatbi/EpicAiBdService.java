/*
 * Answers a paged lookup of the members of one dimension. It checks the request and fills in
 * defaults, then loads the dimension to build a localized dialog title. Next it counts and pages
 * epic_member rows filtered by dimension, by an optional parent and by an optional keyword on
 * number or name. When the tree length is zero it also loads every non-leaf member of the
 * dimension as flat nodes linked by parent id. A missing or non-numeric dimension id, or an
 * unknown dimension, yields null instead of a result.
 */
package kd.epm.epic.business.ai.chatbi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epic.business.ai.chatbi.EpicDimensionMembersResult.ColumnInfo;
import kd.epm.epic.business.ai.chatbi.EpicDimensionMembersResult.RowItem;
import kd.epm.epic.business.ai.chatbi.EpicDimensionMembersResult.TreeNode;

public class EpicAiBdService {

    private static final Log logger = LogFactory.getLog(EpicAiBdService.class);

    /**
     * 查询维度成员.
     * 
     * 该方法根据传入的参数查询指定维度下的成员信息，包括成员的编码、名称等信息.
     * 支持分页查询、父节点过滤、关键字搜索等功能，并能生成非叶子成员的树形数据.
     *
     * @param param 查询条件参数，包含分页信息、过滤条件、目标维度等信息
     * @return 返回符合条件的维度成员数据结果，若参数为空或找不到指定维度则返回null
     */
    public EpicDimensionMembersResult queryDimensionMembers(EpicQueryDimensionMembersParam param) {
        // NumberUtils.isDigits is false for null, empty, signed or decimal text, so the
        // Long.parseLong below only ever sees a string of digits.
        if (param == null || !NumberUtils.isDigits(param.getDimensionId())) {
            return null;
        }
        // Null fields fall back to page 1, 10 rows per page, no keyword, no parent restriction and
        // a full tree.
        int start = param.getStart() != null ? param.getStart() : 1;
        int length = param.getLength() != null ? param.getLength() : 10;
        String filter = param.getFilter() != null ? param.getFilter() : "";
        String selectedNodeId = param.getSelectedNodeId() != null ? param.getSelectedNodeId() : "";
        int treeLength = param.getTreeLength() != null ? param.getTreeLength() : 0;
        long baseId = Long.parseLong(param.getDimensionId());
        // 获取维度信息
        DynamicObject dimObj = QueryServiceHelper.queryOne("epic_dimension", "id,number,name", new QFilter[]{
            new QFilter("id", "=", baseId)
        });
        if (dimObj == null) {
            return null;
        }
        String dimName = dimObj.getString("name");
        // With a dimension named "Entity" the title becomes the localized "选择Entity"; an empty
        // name falls back to the generic "选择成员" text.
        String title = StringUtils.isNotEmpty(dimName) ? String.format(ResManager.loadKDString("选择%s", "EpicAiBdService_5", "epm-epic-business", new Object[0]), dimName) : ResManager.loadKDString("选择成员",
            "EpicAiBdService_2", "epm-epic-business", new Object[0]);
        
        // 构建rowsQFilter列表
        List<QFilter> rowFilterList = new ArrayList<>();
        rowFilterList.add(new QFilter("dimension", "=", baseId));
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            // A non-empty selectedNodeId must be numeric; it is not pre-checked, so other text
            // makes Long.parseLong throw NumberFormatException.
            rowFilterList.add(new QFilter("parent", "=", Long.parseLong(selectedNodeId)));
        }
        if (StringUtils.isNotEmpty(filter)) {
            // The keyword is wrapped in % on both sides for a contains match, and the two likes
            // are OR-ed into one filter that is then AND-ed with the others.
            QFilter likeFilter = new QFilter("number", "like", "%" + filter + "%").or(new QFilter("name", "like", "%" + filter + "%"));
            rowFilterList.add(likeFilter);
        }
        QFilter[] rowFilters = rowFilterList.toArray(new QFilter[0]);

        // 查询总数
        int total = ORM.create().count("", "epic_member", rowFilters);

        // 分页查询，使用rowsQFilter
        int offset = (start - 1) * length;

        List<RowItem> rows = new ArrayList<>();
        DataSet ds =
                ORM.create().queryDataSet("EpicAiBdService.queryDimensionMembers", "epic_member", "id,number,name", rowFilters, "dseq", offset, length);
        // The finally block closes the DataSet even if reading a row fails.
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                rows.add(new RowItem(String.valueOf(row.getLong("id")), row.getString("number"), row.getString("name")));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // 构建列信息
        List<ColumnInfo> columns = new ArrayList<>(2);
        columns.add(new ColumnInfo(ResManager.loadKDString("编码", "EpicAiBdService_3", "epm-epic-business", new Object[0]), "number"));
        columns.add(new ColumnInfo(ResManager.loadKDString("名称", "EpicAiBdService_4", "epm-epic-business", new Object[0]), "name"));

        // 若查询treeLength为0时（全量），对非叶子成员构建树数据
        List<TreeNode> tree = new ArrayList<>();
        // The tree ignores the parent and keyword filters and covers the whole dimension; any
        // non-zero treeLength leaves the tree empty.
        if (treeLength == 0) {
            //构造条件: 同一维度，并非叶子节点
            QFilter treeFilter = new QFilter("dimension", "=", baseId);
            treeFilter = treeFilter.and(new QFilter("isleaf", "=", false));
            // 根据level排序，然后根据dseq排序；
            DynamicObjectCollection treeDocs =
                    QueryServiceHelper.query("epic_member", "id,number,name,parent_id", treeFilter.toArray(), "level,dseq");

            for (DynamicObject doc : treeDocs) {
                long parentId = doc.getLong("parent_id");
                // A parent_id of 0 marks a top-level node and is sent as an empty string rather
                // than "0".
                tree.add(new TreeNode(String.valueOf(doc.getLong("id")), doc.getString("name"), doc.getString("number"), parentId != 0 ? String.valueOf(parentId) : ""));
            }
        }
        // 构建返回结果
        EpicDimensionMembersResult.DimensionMembersData data = new EpicDimensionMembersResult.DimensionMembersData();
        data.setTitle(title);
        data.setTotal(total);
        data.setColumns(columns);
        data.setRows(rows);
        data.setTree(tree);

        EpicDimensionMembersResult result = new EpicDimensionMembersResult();
        result.setData(data);
        return result;

    }
}

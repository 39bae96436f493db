/*
 * Builds the dimension selection tree shown under a root node labelled "全部". The tree covers the
 * dimensions of the models the current user manages, plus dimensions whose model id is 0. The rows
 * are grouped first by the source application of their model and then by model id, in
 * insertion-ordered maps, so the tree keeps the query's order. EPBS dimensions go under a fixed
 * "公共维度" node, and each other application gets its own disabled node. Model nodes sit under their
 * application node, and dimension leaves sit under the model nodes. Each node's data is a map
 * whose "type" entry getNodeType reads back.
 */
package kd.epm.epic.business.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class EpicDimensionTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    /**
     * These values are stored under "type" in each node's data map, so callers can tell a selected
     * node's kind.
     */
    public static final String NODE_TYPE_APP = "app";
    public static final String NODE_TYPE_MODEL = "model";
    public static final String NODE_TYPE_DIMENSION = "dimension";
    public static final String NODE_TYPE_PUBLIC = "public";

    public EpicDimensionTreeBuilder(DynamicTreeContext cxt) {
        this._cxt = cxt;
    }

    /**
     * Returns null when the data is not a Map or its "type" entry is not a String.
     */
    public static String getNodeType(Object data) {
        if (data instanceof Map) {
            Object type = ((Map<?, ?>) data).get("type");
            return type instanceof String ? (String) type : null;
        }
        return null;
    }

    private static Map<String, Object> typeData(String type) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("type", type);
        return data;
    }

    @Override
    protected TreeNode createTreeNode() {
        ModelF7ParamContext context = ModelListHelper.createTempModelF7Ctx(AppTypeEnum.EPBS.getAppNum(), new TempModelF7ParamContext());

        // The manager-only flag is set before getLimitedModelIds is read on the next line.
        context.setOnlyManager(true);
        Collection<Long> limitedModelIds = context.getLimitedModelIds();
        // Adding 0 lets rows whose model is 0 pass the "in" filter. Such rows later get no model
        // node of their own.
        limitedModelIds.add(0L);

        QFilter[] qFilters = {new QFilter("model", QCP.in, limitedModelIds)};
        // The sort is model modify time descending, then dseq. Because the grouping maps are
        // LinkedHashMaps, apps, models and dimensions appear in this order.
        DynamicObjectCollection dys = QueryServiceHelper.query("epic_dimension", "id,name,number,model.id,model.name,model.shownumber,model.srcappnum", qFilters, "model.modifytime desc,dseq");

        // 应用类型store
        Map<String, AppTypeEnum> appMap = dys.stream().map(o -> o.getString("model.srcappnum")).collect(Collectors.toSet()).stream()
                .collect(HashMap::new, (m, k) -> m.put(k, AppTypeEnum.getEnumByAppnum(k)), HashMap::putAll);

        // 根节点
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "EpicDimensionTreeBuilder_1", "epm-epic-business"));

        // 应用下的维度表
        Map<AppTypeEnum, Map<String, List<DynamicObject>>> appModelDimMap = new LinkedHashMap<>(16);

        for (DynamicObject dy : dys) {
            AppTypeEnum appTypeEnum = appMap.get(dy.getString("model.srcappnum"));
            if (appTypeEnum == null) continue;
            String modelId = dy.getString("model.id");
            appModelDimMap.computeIfAbsent(appTypeEnum, k -> new LinkedHashMap<>(16))
                    .computeIfAbsent(modelId, k -> new ArrayList<>(10)).add(dy);
        }

        // 公共维度
        TreeNode publicNode = new TreeNode("0", AppTypeEnum.EPBS.getAppId(), ResManager.loadKDString("公共维度", "EpicDimensionTreeBuilder_2", "epm-epic-business"));
        publicNode.setIsOpened(true);
        publicNode.setData(typeData(NODE_TYPE_PUBLIC));
        rootNode.addChild(publicNode);

        for (Map.Entry<AppTypeEnum, Map<String, List<DynamicObject>>> appEntry : appModelDimMap.entrySet()) {
            AppTypeEnum appType = appEntry.getKey();
            //构造应用树节点
            boolean isPublic = appType == AppTypeEnum.EPBS;
            TreeNode appNode;
            if (isPublic) {
                appNode = publicNode;
            } else {
                appNode = new TreeNode("0", appType.getAppId(), appType.getDesc());
                appNode.setIsOpened(true);
                appNode.setDisabled(true); // 禁用应用节点，防止被选
                appNode.setData(typeData(NODE_TYPE_APP));
                rootNode.addChild(appNode);
            }
            // 模型下维度
            for (Map.Entry<String, List<DynamicObject>> modelEntry : appEntry.getValue().entrySet()) {
                DynamicObject firstDim = modelEntry.getValue().isEmpty() ? null : modelEntry.getValue().get(0);
                if (firstDim == null) continue;
                TreeNode modelNode = null;
                String modelId = modelEntry.getKey();
                // Model id "0" creates no model node, so those dimensions hang directly under the
                // application node. For example, an EPBS row with model.id "0" becomes a child of
                // the public node.
                if (!"0".equals(modelId)) {
                    modelNode = new TreeNode(appNode.getId(), String.valueOf(modelId), firstDim.getString("model.name"));
                    modelNode.setData(typeData(NODE_TYPE_MODEL));
                    appNode.addChild(modelNode);
                }
                for (DynamicObject dim : modelEntry.getValue()) {
                    String dimId = dim.getString("id");
                    String dimName = dim.getString("name");
                    String dimNumber = dim.getString("number");
                    // The label is name(number), so a dimension named Entity with number ENT shows
                    // "Entity(ENT)". The parent id has to match the node the leaf is added to
                    // below.
                    TreeNode dimNode = new TreeNode(modelNode == null ? appNode.getId() : modelNode.getId(), dimId, dimName + "(" + dimNumber + ")");
                    dimNode.setData(typeData(NODE_TYPE_DIMENSION));
                    if (modelNode == null) {
                        appNode.addChild(dimNode);
                    } else {
                        modelNode.addChild(dimNode);
                    }
                }
            }
        }
        return rootNode;
    }
}

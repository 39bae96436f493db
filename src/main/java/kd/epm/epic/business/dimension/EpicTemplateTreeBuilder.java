/*
 * Builds a selection tree whose levels are root "全部", then source application, then model, then
 * catalog. The catalogs come from models in the limited set of a model context, with 0 added for
 * catalogs that belong to no model, and are grouped first by their model's source app and then by
 * model. The EPBS app node is enabled and typed "public"; every other app node is disabled and
 * typed "app". Catalogs whose model id is "0" hang directly under their app node. Each node's kind
 * is stored in its data map under "type", and getNodeType reads it back.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 模板（目录-模板）树
 */
public class EpicTemplateTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {
    /**
     * These values are stored under the "type" key of each node's data map and read back by
     * getNodeType.
     */
    public static final String NODE_TYPE_APP = "app";
    public static final String NODE_TYPE_MODEL = "model";
    public static final String NODE_TYPE_TEMPLATE = "template";
    public static final String NODE_TYPE_PUBLIC = "public";

    /**
     * Stores the context in the _cxt field inherited from AbstractTreeBuilder.
     */
    public EpicTemplateTreeBuilder(DynamicTreeContext cxt) {
        _cxt = cxt;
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

    /**
     * Each node gets its own mutable map with only the "type" entry.
     */
    private static Map<String, Object> typeData(String type) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("type", type);
        return data;
    }

    @Override
    protected TreeNode createTreeNode() {
        // With onlyManager set, the context's limited model ids become the filter for catalog
        // rows.
        ModelF7ParamContext context = ModelListHelper.createTempModelF7Ctx(AppTypeEnum.EPBS.getAppNum(), new TempModelF7ParamContext());
        context.setOnlyManager(true);
        // The collection returned here is modified on the next line, so it must be modifiable.
        Collection<Long> limitedModelIds = context.getLimitedModelIds();
        // 加0 兼容无方案的全局目录
        limitedModelIds.add(0L);

        QFilter[] qFilters = {
                new QFilter("model", "in", limitedModelIds)
        };
        // Sorted by sequence descending; the LinkedHashMaps below keep that order within each
        // model.
        DynamicObjectCollection dys = QueryServiceHelper.query("epic_templatecatalog", "id,name,number,model.id,model.name,model.shownumber, model.srcappnum, sequence", qFilters, "sequence desc");

        // The root has id "0" and an empty parent id. App nodes use "0" as their parent id.
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "TemplateTreeBuilder_1", "epm-epic-business", new Object[0]));

        // Each distinct source app number is resolved once; one that maps to no enum keeps a null
        // value, and its rows are skipped below.
        Map<String, AppTypeEnum> appMap = dys.stream()
                .map(o -> o.getString("model.srcappnum"))
                .collect(Collectors.toSet()).stream()
                .collect(HashMap::new, (m, k) -> m.put(k, AppTypeEnum.getEnumByAppnum(k)), HashMap::putAll);

        // Map<App, Map<Model, List<Catalog>>>
        Map<AppTypeEnum, Map<String, List<DynamicObject>>> appModelCatalogMap = new LinkedHashMap<>(16);
        // Insertion order keeps apps and models in the order of their first appearance in the
        // sorted rows.
        for (DynamicObject dy : dys) {
            AppTypeEnum appTypeEnum = appMap.get(dy.getString("model.srcappnum"));
            if (appTypeEnum == null) {
                continue;
            }
            // Read as a string; catalogs with no model carry "0".
            String modelId = dy.getString("model.id");
            appModelCatalogMap.computeIfAbsent(appTypeEnum, k -> new LinkedHashMap<>(16))
                    .computeIfAbsent(modelId, k -> new ArrayList<>(10))
                    .add(dy);
        }
        for (Map.Entry<AppTypeEnum, Map<String, List<DynamicObject>>> appEntry : appModelCatalogMap.entrySet()) {
            AppTypeEnum appType = appEntry.getKey();
            // Only the EPBS app counts as public and stays enabled. Other app nodes are disabled,
            // so they act as grouping headers only.
            boolean isPublic = appType == AppTypeEnum.EPBS;
            // The node id is the app id from the enum, and that id becomes the parent id of its
            // model and catalog nodes.
            TreeNode appNode = new TreeNode("0", appType.getAppId(), appType.getDesc());
            appNode.setIsOpened(true);
            if (isPublic) {
                appNode.setData(typeData(NODE_TYPE_PUBLIC));
            } else {
                appNode.setDisabled(true);
                appNode.setData(typeData(NODE_TYPE_APP));
            }

            for (Map.Entry<String, List<DynamicObject>> modelEntry : appEntry.getValue().entrySet()) {
                // The lists are built by computeIfAbsent followed by add, so each one holds at
                // least one row here.
                DynamicObject firstCatalog = modelEntry.getValue().isEmpty() ? null : modelEntry.getValue().get(0);
                if (firstCatalog == null) {
                    continue;
                }

                TreeNode modelNode = null;
                String modelId = modelEntry.getKey();
                // Model "0" gets no node, which leaves modelNode null so its catalogs attach to
                // the app node.
                if (!"0".equals(modelId)) {
                    // All rows in this list share the model, so the first row supplies the model
                    // name.
                    modelNode = new TreeNode(appNode.getId(), String.valueOf(modelId), firstCatalog.getString("model.name"));
                    modelNode.setData(typeData(NODE_TYPE_MODEL));
                    appNode.addChild(modelNode);
                }

                for (DynamicObject catalog : modelEntry.getValue()) {
                    String catalogId = catalog.getString("id");
                    String catalogName = catalog.getString("name");
                    String catalogNumber = catalog.getString("number");
                    // The label is name plus number in brackets, e.g. "Sales(C01)". The parent id
                    // is the model node if there is one, otherwise the app node.
                    TreeNode templateNode = new TreeNode(modelNode == null ? appNode.getId() : modelNode.getId(), catalogId, catalogName + "(" + catalogNumber + ")");
                    templateNode.setData(typeData(NODE_TYPE_TEMPLATE));
                    if (modelNode == null) {
                        appNode.addChild(templateNode);
                        continue;
                    }
                    modelNode.addChild(templateNode);
                }
            }

            // The app node is attached only after all its models and catalogs have been added.
            rootNode.addChild(appNode);
        }

        return rootNode;
    }

}

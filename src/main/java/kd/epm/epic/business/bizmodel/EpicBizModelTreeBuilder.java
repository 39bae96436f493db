/*
 * Builds the business-domain selection tree: an "all" root, one node per application type, then
 * model nodes and domain leaves. It uses only models allowed by a temporary EPBS model context set
 * to manager-only. Domains come from "epic_businessdomain" and are grouped in insertion-ordered
 * maps by application type and then by model id, so the tree keeps the query's sort order. Model
 * and domain nodes carry a data map whose "type" entry tells them apart.
 */
package kd.epm.epic.business.bizmodel;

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
 * EPIC 业务模型树构建器
 * 
 * 提供业务模型树的展示功能，支持按应用类型、模型、业务域的三级树结构。
 */
public class EpicBizModelTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    /**
     * Keeps the context in the inherited _cxt field; createTreeNode does not read it.
     */
    public EpicBizModelTreeBuilder(DynamicTreeContext cxt) {
        this._cxt = cxt;
    }

    protected TreeNode createTreeNode() {

        ModelF7ParamContext context = ModelListHelper.createTempModelF7Ctx(AppTypeEnum.EPBS.getAppNum(), new TempModelF7ParamContext());
        // The manager-only flag is set before the limited model ids are read, so the filter below
        // uses the ids obtained with that flag.
        context.setOnlyManager(true);
        Collection<Long> limitedModelIds = context.getLimitedModelIds();
        QFilter[] domainFilters = {
                new QFilter("model", "in", limitedModelIds)
        };

        DynamicObjectCollection domainDys = QueryServiceHelper.query(
                "epic_businessdomain",
                "id,number,name,dseq,model.id,model.name,model.shownumber,model.srcappnum",
                domainFilters,
                "model.modifytime desc,dseq");
        if (domainDys.isEmpty()) {
            // With no domains, a bare root carrying the same id and label as the normal root is
            // returned.
            return new TreeNode("", "0", ResManager.loadKDString("全部", "EpicBizModelTreeBuilder_1", "epm-epic-business", new Object[]{}));
        }
        // Each distinct srcappnum is resolved to its enum once; a code that resolves to null makes
        // the loop below skip its domains.
        Map<String, AppTypeEnum> appMap = domainDys.stream()
                .map(dy -> dy.getString("model.srcappnum"))
                .collect(Collectors.toSet())
                .stream()
                .collect(HashMap::new, (m, k) -> m.put(k, AppTypeEnum.getEnumByAppnum(k)), HashMap::putAll);

        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "EpicBizModelTreeBuilder_1", "epm-epic-business", new Object[]{}));


        // Insertion order keeps application types and the models inside them in the order they
        // first appear in the query result.
        Map<AppTypeEnum, Map<String, List<DynamicObject>>> appModelDomainMap = new LinkedHashMap<>(16);

        for (DynamicObject domainDy : domainDys) {
            AppTypeEnum appTypeEnum = appMap.get(domainDy.getString("model.srcappnum"));
            if (appTypeEnum == null) {
                continue;
            }
            String modelId = domainDy.getString("model.id");
            // Two-level grouping: domains A and B of model 7 and C of model 9 under one
            // application give {app: {7: [A, B], 9: [C]}}.
            appModelDomainMap.computeIfAbsent(appTypeEnum, (k) -> new LinkedHashMap<>(16))
                    .computeIfAbsent(modelId, (k) -> new ArrayList<>())
                    .add(domainDy);
        }

        for (Map.Entry<AppTypeEnum, Map<String, List<DynamicObject>>> appEntry : appModelDomainMap.entrySet()) {
            AppTypeEnum appType = appEntry.getKey();
            // Application nodes hang under root id "0" and are labelled "public" for EPBS,
            // otherwise with the enum description; they are disabled so they cannot be picked.
            TreeNode appNode = new TreeNode("0", appType.getAppId(),
                    appType == AppTypeEnum.EPBS ? ResManager.loadKDString("公共", "EpicBizModelTreeBuilder_2", "epm-epic-business", new Object[]{}) : appType.getDesc());
            appNode.setIsOpened(true);
            appNode.setDisabled(true);
            for (Map.Entry<String, List<DynamicObject>> modelEntry : appEntry.getValue().entrySet()) {
                List<DynamicObject> domains = modelEntry.getValue();
                if (domains.isEmpty()) {
                    continue;
                }

                // Every domain in the list shares one model, so the first one supplies the model
                // name.
                DynamicObject firstDomain = domains.get(0);
                String modelId = modelEntry.getKey();
                TreeNode modelNode = null;
                // Model id "0" gets no model node, and its domains hang directly under the
                // application node.
                if (!"0".equals(modelId)) {
                    modelNode = new TreeNode(appNode.getId(), modelId, firstDomain.getString("model.name"));
                    modelNode.setIsOpened(true);
                    Map<String, Object> modelData = new HashMap<>(4);
                    modelData.put("type", "model");
                    modelData.put("modelId", modelId);
                    modelNode.setData(modelData);

                    appNode.addChild(modelNode);
                }

                for (DynamicObject domainDy : domains) {
                    String domainId = domainDy.getString("id");
                    String domainName = domainDy.getString("name");
                    String domainNumber = domainDy.getString("number");
                    // The label joins name and number, for example "Sales(D01)".
                    String domainText = domainName + "(" + domainNumber + ")";

                    // The parent id uses the model node when present and the application node
                    // otherwise, matching the addChild branch below.
                    TreeNode domainNode = new TreeNode(modelNode == null ? appNode.getId() : modelNode.getId(), domainId, domainText);
                    domainNode.setIsOpened(true);
                    Map<String, Object> domainData = new HashMap<>(4);
                    domainData.put("type", "domain");
                    domainNode.setData(domainData);

                    if (modelNode == null) {
                        appNode.addChild(domainNode);
                    } else {
                        modelNode.addChild(domainNode);
                    }
                }
            }
            // The application node is attached to the root once all of its model and domain
            // children are built.
            rootNode.addChild(appNode);
        }
        return rootNode;

    }


}

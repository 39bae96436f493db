/*
 * Rebuilds a model's local report templates and template catalogs from a remote microservice.
 * syncByModelId syncs templates and then catalogs, reporting 10, 50 and 100 to an optional
 * callback. Each step fetches a list of field maps, deletes all local rows for the model, and
 * saves one new row per map, copying the map's id and other values without conversion. Before
 * every remote call, the microservice app id is passed through getMicroServiceAppId, which maps
 * "cm" to "bcm".
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;

/**
 * 报表模板同步服务
 */
public class EpicTemplateSyncService {

    protected static final Log log = LogFactory.getLog(EpicTemplateSyncService.class);
    private static final EpicTemplateSyncService INSTANCE = new EpicTemplateSyncService();

    public static EpicTemplateSyncService get() {
        return INSTANCE;
    }

    /**
     * Templates are synced before catalogs; if the first step throws, the 50 and 100 reports are
     * not sent.
     */
    public void syncByModelId(long modelId, AppTypeEnum appType, IntConsumer progressCallback) {
        report(progressCallback, 10);
        syncTemplates(modelId, appType);
        report(progressCallback, 50);
        syncTemplateCatalogs(modelId, appType);
        report(progressCallback, 100);
    }

    /**
     * A null callback is allowed and drops the progress value.
     */
    private static void report(IntConsumer progressCallback, int progress) {
        if (progressCallback != null) {
            progressCallback.accept(progress);
        }
    }

    public void syncTemplates(long modelId, AppTypeEnum appType) {
        List<Map<String, Object>> templates = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                appType.getColudNum(), getMicroServiceAppId(appType), "EpicSyncService",
                "getTemplateData", new Object[]{modelId});

        // 删除该模型下的旧数据
        DeleteServiceHelper.delete("epic_template_member", new QFilter("model", "=", modelId).toArray());

        // The delete has already run, so a null or empty remote list leaves the model with no
        // templates.
        if (templates != null && !templates.isEmpty()) {
            List<DynamicObject> newTemplates = new ArrayList<>(templates.size());
            for (Map<String, Object> template : templates) {
                DynamicObject templateDy = DynamicObjectUtils.newDynamicObject("epic_template_member");
                // Values are copied straight from the map; a key the remote side leaves out is
                // written as null.
                templateDy.set("id", template.get("id"));
                templateDy.set("number", template.get("number"));
                templateDy.set("name", template.get("name"));
                templateDy.set("model", modelId);
                templateDy.set("templatecatalog", template.get("templatecatalog"));
                templateDy.set("description", template.get("description"));
                templateDy.set("sequence", template.get("sequence"));
                newTemplates.add(templateDy);
            }
            // One batch save for every template row.
            SaveServiceHelper.save(newTemplates.toArray(new DynamicObject[0]));
        }
    }


    public void syncTemplateCatalogs(long modelId, AppTypeEnum appType) {
        List<Map<String, Object>> catalogs = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                appType.getColudNum(), getMicroServiceAppId(appType), "EpicSyncService",
                "getTemplateCatalogData", new Object[]{modelId});

        // 删除该模型下的旧数据
        DeleteServiceHelper.delete("epic_templatecatalog", new QFilter("model", "=", modelId).toArray());

        // As with templates, an empty result still clears every catalog row of the model.
        if (catalogs != null && !catalogs.isEmpty()) {
            List<DynamicObject> newCatalogs = new ArrayList<>(catalogs.size());
            for (Map<String, Object> catalog : catalogs) {
                DynamicObject catalogDy = DynamicObjectUtils.newDynamicObject("epic_templatecatalog");
                catalogDy.set("id", catalog.get("id"));
                catalogDy.set("number", catalog.get("number"));
                catalogDy.set("name", catalog.get("name"));
                catalogDy.set("model", modelId);
                catalogDy.set("instruction", catalog.get("instruction"));
                catalogDy.set("sequence", catalog.get("sequence"));
                newCatalogs.add(catalogDy);
            }
            SaveServiceHelper.save(newCatalogs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Example: app id "cm" returns "bcm"; any other id, such as "eb", is returned unchanged.
     */
    private String getMicroServiceAppId(AppTypeEnum appType) {
        return "cm".equals(appType.getMserivceAppId()) ? "bcm" : appType.getMserivceAppId();
    }
}

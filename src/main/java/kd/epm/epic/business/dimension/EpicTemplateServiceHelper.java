/*
 * Read-only lookups over template members ("epic_template_member") and template catalogs
 * ("epic_templatecatalog"), returned as beans built by each bean class's dyToBean. One shared
 * instance is reached through get(). Each entity can be queried by a list of ids, by a single id,
 * or by model, and templates can also be queried by catalog. A null or 0 key, or a null or empty
 * id list, returns null or an empty list without querying. Template lists are sorted by sequence
 * ascending, while catalogs by model are sorted by sequence descending.
 */
package kd.epm.epic.business.dimension;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicTemplateCatalogBean;
import kd.epm.epic.business.dimension.bean.EpicTemplateMemberBean;

/**
 * 模板管理、目录、模板成员 服务帮助类
 */
public class EpicTemplateServiceHelper {

    /**
     * Shared by every template query, so all template beans are built from the same column set.
     */
    private static final String TEMPLATE_FIELDS = "id,number,name,model,templatecatalog,description,sequence";

    /**
     * Shared by every catalog query in the same way.
     */
    private static final String CATALOG_FIELDS = "id,number,name,model,instruction,sequence";

    /**
     * 懒加载 单例类
     */
    private static class InstanceHolder {
        /**
         * Created once, when the holder class is first initialized through get().
         */
        private static final EpicTemplateServiceHelper INSTANCE = new EpicTemplateServiceHelper();
    }

    /**
     * 获取实例
     *
     * @return EpicTemplateServiceHelper 实例
     */
    public static EpicTemplateServiceHelper get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 私有构造函数
     */
    private EpicTemplateServiceHelper() {
    }

    /**
     * 根据ID批量查询员模板信息
     *
     * @param ids 模板ID列表
     * @return 模板列表
     */
    public List<EpicTemplateMemberBean> findTemplatesByIds(List<Long> ids) {
        // A null or empty list returns an immutable empty list without a query.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epic_template_member",
                TEMPLATE_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids.toArray())}
        );
        return query.stream().map(EpicTemplateMemberBean::dyToBean).collect(Collectors.toList());
    }

    /**
     * 根据ID查询成员模板信息
     *
     * @param id 模板ID
     * @return
     */
    public EpicTemplateMemberBean findTemplateById(Long id) {
        // 0 is treated the same as null: no template, and null is returned.
        if (id == null || id == 0L) {
            return null;
        }
        // Whatever queryOne returns, including the no-match case, goes straight to dyToBean.
        DynamicObject dy = QueryServiceHelper.queryOne(
                "epic_template_member",
                TEMPLATE_FIELDS,
                new QFilter[]{new QFilter("id", "=", id)}
        );
        return EpicTemplateMemberBean.dyToBean(dy);
    }

    /**
     * 根据方案查询对应的模板
     *
     * @param modelId
     * @return
     */
    public List<EpicTemplateMemberBean> findTemplatesByModel(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return Collections.emptyList();
        }
        // Sorted by sequence ascending, so templates come back in their configured order.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epic_template_member",
                TEMPLATE_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)},
                "sequence"
        );
        return query.stream().map(EpicTemplateMemberBean::dyToBean).collect(Collectors.toList());
    }

    /**
     * 根据目录查询对应的模板
     *
     * @param catalogId
     * @return
     */
    public List<EpicTemplateMemberBean> findTemplatesByCatalog(Long catalogId) {
        // A null or 0 catalog id returns an immutable empty list.
        if (catalogId == null || catalogId == 0L) {
            return Collections.emptyList();
        }
        // Filters on the template's "templatecatalog" field, not on "model".
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epic_template_member",
                TEMPLATE_FIELDS,
                new QFilter[]{new QFilter("templatecatalog", "=", catalogId)},
                "sequence"
        );
        return query.stream().map(EpicTemplateMemberBean::dyToBean).collect(Collectors.toList());
    }

    /**
     * 根据ID批量查询员目录信息
     *
     * @param ids 目录ID列表
     * @return 目录列表
     */
    public List<EpicTemplateCatalogBean> findCatalogsByIds(List<Long> ids) {
        // A null or empty list returns an immutable empty list.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epic_templatecatalog",
                CATALOG_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids.toArray())}
        );
        return query.stream().map(EpicTemplateCatalogBean::dyToBean).collect(Collectors.toList());
    }

    /**
     * 根据ID查询模板目录
     *
     * @param id 目录ID
     * @return
     */
    public EpicTemplateCatalogBean findCatalogById(Long id) {
        // 0 is treated the same as null.
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject dy = QueryServiceHelper.queryOne(
                "epic_templatecatalog",
                CATALOG_FIELDS,
                new QFilter[]{new QFilter("id", "=", id)}
        );
        return EpicTemplateCatalogBean.dyToBean(dy);
    }

    /**
     * 根据方案查询对应的模板目录
     *
     * @param modelId 方案ID
     * @return
     */
    public List<EpicTemplateCatalogBean> findCatalogsByModel(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return Collections.emptyList();
        }
        // Sorted by sequence descending, the same order the template tree builder uses for
        // catalogs.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epic_templatecatalog",
                CATALOG_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)},
                "sequence desc"
        );
        return query.stream().map(EpicTemplateCatalogBean::dyToBean).collect(Collectors.toList());
    }
}

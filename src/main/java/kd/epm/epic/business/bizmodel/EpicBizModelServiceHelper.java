/*
 * Reads business model records of entity "epic_bizmodel" and turns them into field beans and model
 * beans. The field lookups load one model together with its "dims" entries through loadBizModel,
 * then map each entry with buildFieldBean. The list variant also appends a generated metric field
 * for MULTI and EXT_MULTI models that have none. getMembersByField chains a field lookup to the
 * member service, passing the field's dimension id, its view ids and a zero-based page. Callers
 * reach the helper through get(), which creates one shared instance on first use; the class keeps
 * no other state.
 */
package kd.epm.epic.business.bizmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.EpicBizModelTypeEnum;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelBean;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.dimension.EpicMemberServiceHelper;
import kd.epm.epic.business.dimension.api.EpicMemberBean;

/**
 * EPIC 业务模型服务帮助类
 * 
 * 主要功能：
 * 1. 获取业务模型字段信息
 * 2. 获取模型的业务模型列表
 * 3. 获取字段的成员列表
 */
public class EpicBizModelServiceHelper {

    /**
     * Shared instance handed out by get(); it is created on the first call and reused on every
     * later one.
     */
    private static EpicBizModelServiceHelper bizModelServiceHelper = null;

    public static EpicBizModelServiceHelper get() {
        if (bizModelServiceHelper == null) {
            bizModelServiceHelper = new EpicBizModelServiceHelper();
        }
        return bizModelServiceHelper;
    }

    /**
     * 根据业务模型ID和字段编码获取字段信息
     * 
     * @param bizModelId      业务模型ID
     * @param bizModelFieldNumber 字段编码
     * @return 字段信息
     */
    public EpicBizModelFieldBean getBizModelField(long bizModelId, String bizModelFieldNumber) {

        // A zero id or a null or empty number returns null before any query runs.
        if (bizModelId == 0 || bizModelFieldNumber == null || bizModelFieldNumber.isEmpty()) {
            return null;
        }

        // 使用主实体 epic_bizmodel，dims 是子分录字段
        DynamicObject bizModel = loadBizModel(bizModelId);
        if (bizModel == null) {
            return null;
        }

        // Linear scan of the entries with an exact, case-sensitive match on dimnumber; the first
        // match wins, so later entries with the same number are never returned.
        for (DynamicObject dim : bizModel.getDynamicObjectCollection("dims")) {
            if (bizModelFieldNumber.equals(dim.getString("dimnumber"))) {
                return buildFieldBean(dim);
            }
        }

        // Reached when the model exists but no entry carries the requested number.
        return null;
    }

    /**
     * 获取业务模型的字段列表
     * 
     * @param bizModelId 业务模型ID
     * @return 字段列表
     */
    public List<EpicBizModelFieldBean> getBizModelFieldList(long bizModelId) {

        // Both early exits return an immutable empty list, so callers must not add to the result.
        if (bizModelId == 0) {
            return Collections.emptyList();
        }

        DynamicObject bizModel = loadBizModel(bizModelId);
        if (bizModel == null) {
            return Collections.emptyList();
        }

        DynamicObjectCollection dims = bizModel.getDynamicObjectCollection("dims");
        // Capacity equals the entry count; the list may grow by one when the default metric field
        // is appended.
        List<EpicBizModelFieldBean> result = new ArrayList<>(dims.size());

        boolean hasMetric = false;
        for (DynamicObject dim : dims) {
            EpicBizModelFieldBean fieldBean = buildFieldBean(dim);
            if (fieldBean.isMetric()) {
                hasMetric = true;
            }
            result.add(fieldBean);
        }
        // The default metric is added only if no entry is marked metric and the model type is
        // MULTI or EXT_MULTI; a MULTI model with three non-metric entries yields four fields, the
        // last being the generated measure.
        if (!hasMetric) {
            EpicBizModelTypeEnum typeEnum = EpicBizModelTypeEnum.getByValue(bizModel.getString("type"));
            if (typeEnum == EpicBizModelTypeEnum.MULTI || typeEnum == EpicBizModelTypeEnum.EXT_MULTI) {
                // 如果没有度量字段，创建一个默认的度量字段
                EpicBizModelFieldBean measureField = new EpicBizModelFieldBean();
                // The generated field never gets an id, dimension id or views, so code that looks
                // members up by dimension finds nothing for it.
                measureField.setNumber(DimConstant.MEASURE_KEY);
                measureField.setName(ResManager.loadKDString("度量", "EpicBizModelServiceHelper_1", "epm-epic-business", new Object[]{}));
                measureField.setMetric(true);
                measureField.setDataType(BizModelErDataTypeEnum.NUMBER);
                result.add(measureField);
            }
        }

        return result;
    }

    /**
     * 加载业务模型主实体（包含分录数据）
     * 
     * @param bizModelId 业务模型ID
     * @return 业务模型动态对象
     */
    private DynamicObject loadBizModel(long bizModelId) {

        // Loads only the header id and type plus the dims columns that buildFieldBean maps; a new
        // column read there must also be added to this list.
        return BusinessDataServiceHelper.loadSingle(
                "epic_bizmodel",
                "id,type,dims.id,dims.dimnumber,dims.dimname,dims.ismetric,dims.datatype,dims.views,dims.dimension_id",
                new QFilter("id", "=", bizModelId).toArray());
    }

    /**
     * 构建字段信息对象
     * 
     * @param dim 字段分录动态对象
     * @return 字段信息
     */
    private EpicBizModelFieldBean buildFieldBean(DynamicObject dim) {
        EpicBizModelFieldBean fieldBean = new EpicBizModelFieldBean();
        fieldBean.setId(dim.getLong("id"));
        fieldBean.setNumber(dim.getString("dimnumber"));
        fieldBean.setName(dim.getString("dimname"));
        fieldBean.setDimensionId(dim.getLong("dimension_id"));
        fieldBean.setMetric(dim.getBoolean("ismetric"));
        // The datatype string is converted to the enum through its lookup method.
        fieldBean.setDataType(BizModelErDataTypeEnum.getBizModelErTypeEnum(dim.getString("datatype")));

        // 加载视图ID，忽略为 0 的项
        DynamicObjectCollection viewsDy = dim.getDynamicObjectCollection("views");
        // When views is null or empty, setViews is not called; getMembersByField treats null or
        // empty views as having no view filter.
        if (viewsDy != null && !viewsDy.isEmpty()) {
            List<Long> viewIds = new ArrayList<>(viewsDy.size());
            for (DynamicObject v : viewsDy) {
                long viewId = v.getLong("fbasedataid_id");
                // Zero ids are dropped, so views [5, 0, 9] become [5, 9], and views that are all
                // zero set an empty list.
                if (viewId != 0) {
                    viewIds.add(viewId);
                }
            }
            fieldBean.setViews(viewIds);
        }

        return fieldBean;
    }

    /**
     * 根据模型ID获取业务模型列表
     * 
     * @param modelId 模型ID
     * @return 业务模型列表
     */
    public List<EpicBizModelBean> getBizModelsByModel(long modelId) {

        // Rows are sorted by dseq, so the result keeps that sequence; a model with no business
        // models yields an empty list.
        DynamicObjectCollection bizModels = QueryServiceHelper.query(
                "epic_bizmodel",
                "id,number,name,dseq",
                new QFilter("model", "=", modelId).toArray(),
                "dseq");

        List<EpicBizModelBean> result = new ArrayList<>(bizModels.size());
        for (DynamicObject bm : bizModels) {
            result.add(new EpicBizModelBean(
                    bm.getLong("id"),
                    bm.getString("number"),
                    bm.getString("name")));
        }

        return result;
    }

    /**
     * 获取字段的成员列表
     * 
     * @param bizModelId  业务模型ID
     * @param fieldNumber 字段编码
     * @param pageIndex   页码（从 1 开始）
     * @param pageSize    每页条数
     * @return 成员列表
     */
    public List<EpicMemberBean> getMembersByField(long bizModelId, String fieldNumber,int pageIndex,int pageSize) {

        // The field is resolved through the shared instance; a missing field, or a dimension id
        // that is null or zero, yields no members.
        EpicBizModelFieldBean field = EpicBizModelServiceHelper.get().getBizModelField(bizModelId, fieldNumber);
        if (field == null || field.getDimensionId() == null || field.getDimensionId() == 0) {
            return Collections.emptyList();
        }

        // 获取维度ID和过滤条件
        Long dimensionId = field.getDimensionId();
        List<Long> views = field.getViews();

        // 构建成员过滤
        Set<Long> viewIds = null;
        // viewIds stays null when there are no views, which the member service receives as no view
        // restriction.
        if (views != null && !views.isEmpty()) {
            viewIds = new HashSet<>(views);
        }

        // 分页
        if(pageIndex<=0){
            pageIndex=1;
        }
        List<EpicMemberBean> members = EpicMemberServiceHelper.get().find(dimensionId, viewIds, pageIndex - 1, pageSize);
        // A null result from the member service is returned as an immutable empty list.
        if (members == null || members.isEmpty()) {
            return Collections.emptyList();
        }

        return members;
    }

    /**
     * 根据业务模型ID获取业务模型
     * 
     * @param bizModelId 业务模型ID
     * @return 业务模型
     */
    public EpicBizModelBean getBizModel(long bizModelId) {
        // Single-row query by id that also reads the owning model id onto the bean; returns null
        // when no row matches.
        DynamicObject dy = QueryServiceHelper.queryOne("epic_bizmodel",
                "id,number,name,model", new QFilter("id", "=", bizModelId).toArray());
        if (dy != null) {
            EpicBizModelBean epicBizModelBean = new EpicBizModelBean(
                    dy.getLong("id"),
                    dy.getString("number"),
                    dy.getString("name"));
            epicBizModelBean.setModelId(dy.getLong("model"));
            return epicBizModelBean;
        }
        return null;
    }
}

/*
 * Reads the "epic_dimmap" entity, whose rows pair a dimension with a data-model dimension code
 * ("dmdim"). Both methods filter the rows by data model id. findByDataModelId returns whole rows
 * as EpicDimensionMap beans, and getDimMap returns only a number-to-code map for the requested
 * dimension numbers. The single instance is reached through get().
 */
package kd.epm.epic.business.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimensionMap;

/**
 * @description: 将EPIC的维度 映射到datamodel的维度
 */
public class EpicDimensionMapService {

    public static final String SERVICE_ID = "epic_dimmap";

    /**
     * Comma-separated field list used by findByDataModelId's load; "dimension_id" and
     * "datamodel_id" read the referenced records' ids.
     */
    public static final String fields = "id,datamodel_id,dmdim,dimension_id";

    private static class InstanceHolder {
        private static final EpicDimensionMapService INSTANCE = new EpicDimensionMapService();
    }

    /**
     * Holder idiom: the instance is created the first time get() touches InstanceHolder, and class
     * initialisation guarantees it is created once.
     */
    public static EpicDimensionMapService get() {
        return InstanceHolder.INSTANCE;
    }

    private EpicDimensionMapService() {
    }

    /**
     * 语义模型下的维度与星环维度对照
     */
    public List<EpicDimensionMap> findByDataModelId(long dataModelId){
        QFilter qFilter = new QFilter("datamodel", QCP.equals, dataModelId);
        DynamicObject[] load = BusinessDataServiceHelper.load(SERVICE_ID, fields,
                new QFilter[]{qFilter});
        return Arrays.stream(load).map(EpicDimensionMap::dyToBean).collect(Collectors.toList());
    }

    /**
     * 通过维度number找到对应的星环维度
     */
    public Map<String, String> getDimMap(long dataModelId, Set<String> dimNumberSet){
        QFilter qFilter = new QFilter("datamodel", QCP.equals, dataModelId).and("dimension.number", QCP.in, dimNumberSet);
        DynamicObjectCollection query = QueryServiceHelper.query("epic_dimmap", "dimension.number,dmdim", qFilter.toArray());
        // When two rows share a dimension number, the merge function keeps the first. For example,
        // rows ("ENT","a") and ("ENT","b") give ENT->a.
        return query.stream().collect(Collectors.toMap(o -> o.getString("dimension.number"), o -> o.getString("dmdim"), (o1, o2) -> o1));
    }
}

/*
 * Queries the "epic_dimension" entity with one fixed field list and turns each returned row into
 * an EpicDimension bean. Callers can look up by a list of ids, by one id or by their own filter.
 * Every method goes through QueryServiceHelper and EpicDimension.dyToBean, so the bean only sees
 * the fields named in fields. A single instance is reached through get().
 */
package kd.epm.epic.business.dimension;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;

/**
 * @description: 维度 服务
 */
public class EpicDimensionServiceHelper {

    public static final String SERVICE_ID = "epic_dimension";

    /**
     * "dimtype.type" reads the type field of the referenced dimension type; every query in this
     * class uses this same list.
     */
    public static final String fields = "id,name,number,dimtype.type,dataset,model";

    private static class InstanceHolder {
        private static final EpicDimensionServiceHelper INSTANCE = new EpicDimensionServiceHelper();
    }

    public static EpicDimensionServiceHelper get() {
        return InstanceHolder.INSTANCE;
    }

    private EpicDimensionServiceHelper() {
    }

    public List<EpicDimension> findByIds(List<Long> ids) {
        // A null or empty id list returns an immutable empty list without running a query.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObjectCollection query = QueryServiceHelper.query("epic_dimension", fields,
                new QFilter[]{new QFilter("id", QCP.in, ids.toArray())});
        return query.stream().map(EpicDimension::dyToBean).collect(Collectors.toList());
    }

    public EpicDimension findById(Long id) {
        // A null id or 0 returns null at once, with no query; 0 is handled like a missing id.
        if (id == null || id == 0) return null;
        DynamicObject dy = QueryServiceHelper.queryOne("epic_dimension", fields,
                new QFilter[]{new QFilter("id", QCP.equals, id)});
        return EpicDimension.dyToBean(dy);
    }

    public List<EpicDimension> find(QFilter qFilter) {
        // A null filter is passed on as a null filter array, so this method adds no restriction of
        // its own.
        DynamicObjectCollection query = QueryServiceHelper.query("epic_dimension", fields, qFilter == null ? null : new QFilter[]{qFilter});
        return query.stream().map(EpicDimension::dyToBean).collect(Collectors.toList());
    }

}

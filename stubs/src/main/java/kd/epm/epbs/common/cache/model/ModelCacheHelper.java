// Stand-in for the base module's model cache: the epbs_model row of the host's store, or null.
package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelCacheHelper {

    public static ModelCache get(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : new ModelCache(new ModelCache.Model(AppTypeEnum.getEnumByAppnum(row.getString("srcappnum"))));
    }
}

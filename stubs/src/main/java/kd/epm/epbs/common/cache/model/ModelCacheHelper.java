// Stand-in for the base module's model cache: a model read from the store's epbs_model rows.
package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelCacheHelper {

    /** The model with its app type from srcappnum, or null when no such model is stored. */
    public static ModelCache get(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,srcappnum", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : new ModelCache(new ModelCache.Model(AppTypeEnum.getEnumByAppnum(row.getString("srcappnum"))));
    }
}

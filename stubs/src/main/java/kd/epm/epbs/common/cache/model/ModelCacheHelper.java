// Stand-in for the base module's model cache: reads the model's source app (epbs_model.srcappnum) from the store.
package kd.epm.epbs.common.cache.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelCacheHelper {

    /** Null for an unknown model. */
    public static ModelCache get(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : new ModelCache(AppTypeEnum.getEnumByAppnum(model.getString("srcappnum")));
    }
}

// Stand-in for the base module's dynamic object helpers.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {

    /** An empty object of the entity, not yet stored. */
    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** The in-memory store keeps no entity cache, so there is nothing to clear. */
    public static void clearEntityCache(String entityName) {
    }
}

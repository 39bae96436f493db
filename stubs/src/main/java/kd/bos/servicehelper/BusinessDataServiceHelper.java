// Stand-in for the host platform's business data service: loads copies of stored objects with the listed properties and their entries,
// and makes new objects with their entity's default values.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryStore.load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entity, fields, filters, orderBy);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
    }

    /**
     * This stub has no cache and reads the store just as loadSingle does, unlike the platform,
     * which serves this call from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return MemoryStore.newObject(entity);
    }
}

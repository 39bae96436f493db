// Stand-in for the host platform's query service: flat rows read from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DataSet ds = MemoryStore.query(entity, fields, filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (Row row : ds) {
            DynamicObject obj = rows.addNew();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                obj.set(ds.getRowMeta().getFields()[i].getName(), row.get(i));
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, fields, filters, orderBy);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.select(entity, filters).isEmpty();
    }
}

// Stand-in for the host platform's save operation: inserts or updates objects in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MemoryStore.save(obj);
        }
        return objects;
    }
}

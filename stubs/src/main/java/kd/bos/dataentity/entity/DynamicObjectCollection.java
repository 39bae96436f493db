// Stand-in for the host platform's collection of dynamic objects (entry rows and query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String rowEntityName;

    public DynamicObjectCollection(String rowEntityName) {
        this.rowEntityName = rowEntityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowEntityName);
        add(row);
        return row;
    }
}

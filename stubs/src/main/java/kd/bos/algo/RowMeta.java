// Stand-in for the host platform's data-set row layout.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public Field getField(String name) {
        int index = getFieldIndex(name);
        return index < 0 ? null : fields[index];
    }
}

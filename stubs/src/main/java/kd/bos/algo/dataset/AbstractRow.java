// Stand-in for the host platform's data-set row base: the row's own value array and its layout.
package kd.bos.algo.dataset;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field);
        }
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toLong(value);
    }

    @Override
    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    @Override
    public String getString(String field) {
        return DynamicObject.toStr(get(field));
    }

    @Override
    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }
}

// Stand-in for the host platform's data set: rows are materialised eagerly, so a result stays
// readable after its sources are closed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.servicehelper.MemoryStore;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return row(rows.get(cursor++));
    }

    private Row row(Object[] values) {
        return new AbstractRow(rowMeta, values) {
        };
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return row(it.next());
            }
        };
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(MemoryStore.comparator(String.join(",", fields), values -> field -> row(values).get(field.trim())));
        return new DataSet(rowMeta, sorted);
    }

    @Override
    public void close() {
    }
}

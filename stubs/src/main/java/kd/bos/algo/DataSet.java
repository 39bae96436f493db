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

    /** Columns "a" or "a as b". */
    public DataSet select(String... fields) {
        Field[] out = new Field[fields.length];
        int[] from = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            from[i] = rowMeta.getFieldIndex(parts[0].trim());
            if (from[i] < 0) {
                throw new IllegalArgumentException("No field " + parts[0]);
            }
            out[i] = new Field(parts[parts.length - 1].trim(), rowMeta.getFields()[from[i]].getDataType(), true);
        }
        List<Object[]> selected = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[from.length];
            for (int i = 0; i < from.length; i++) {
                values[i] = row[from[i]];
            }
            selected.add(values);
        }
        return new DataSet(new RowMeta(out), selected);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            mapped.add(function.map(row(values)));
        }
        return new DataSet(function.getResultRowMeta(), mapped);
    }

    /**
     * Does nothing in this stub, while the platform's DataSet frees its query resources on close.
     */
    @Override
    public void close() {
    }
}

// Stand-in for the host platform's join of two data sets: keys by on(), columns by select(),
// computed eagerly by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] selects;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * This stub takes one list over the combined columns, while the platform's join takes separate
     * left and right field lists.
     */
    public JoinDataSet select(String[] fields) {
        this.selects = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        Map<List<String>, List<Object[]>> index = new LinkedHashMap<>();
        for (Object[] r : right.getRows()) {
            index.computeIfAbsent(key(r, rm, 1), k -> new ArrayList<>()).add(r);
        }
        int lc = lm.getFieldCount();
        int rc = rm.getFieldCount();
        List<Object[]> joined = new ArrayList<>();
        Set<Object[]> matchedRight = new HashSet<>();
        for (Object[] l : left.getRows()) {
            List<Object[]> hits = index.get(key(l, lm, 0));
            if (hits == null) {
                if (type == JoinType.LEFT || type == JoinType.FULL) {
                    joined.add(concat(l, new Object[rc]));
                }
                continue;
            }
            for (Object[] r : hits) {
                matchedRight.add(r);
                joined.add(concat(l, r));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (Object[] r : right.getRows()) {
                if (!matchedRight.contains(r)) {
                    joined.add(concat(new Object[lc], r));
                }
            }
        }
        Field[] all = new Field[lc + rc];
        System.arraycopy(lm.getFields(), 0, all, 0, lc);
        System.arraycopy(rm.getFields(), 0, all, lc, rc);
        DataSet result = new DataSet(new RowMeta(all), joined);
        return selects == null ? result : result.select(selects);
    }

    private List<String> key(Object[] row, RowMeta meta, int side) {
        List<String> key = new ArrayList<>(keys.size());
        for (String[] pair : keys) {
            key.add(DynamicObject.toStr(row[meta.getFieldIndex(pair[side])]));
        }
        return key;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] row = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, row, a.length, b.length);
        return row;
    }
}

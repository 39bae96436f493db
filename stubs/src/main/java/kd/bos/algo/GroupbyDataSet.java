// Stand-in for the host platform's grouping of a data set: group fields in order plus one value
// column named by the aggregated field, computed eagerly by finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private String field;
    private String function;

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field);
    }

    public GroupbyDataSet avg(String field) {
        return agg("avg", field);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field);
    }

    public GroupbyDataSet count(String field) {
        return agg("count", field);
    }

    private GroupbyDataSet agg(String function, String field) {
        // Each call replaces the previous one, so only the last aggregation appears in finish().
        // The platform's grouping gives a column for every chained aggregation.
        this.function = function;
        this.field = field;
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int valueIndex = meta.getFieldIndex(field);
        Map<List<Object>, List<Object>> groups = new LinkedHashMap<>();
        for (Object[] row : source.getRows()) {
            List<Object> key = new ArrayList<>(groupFields.length);
            for (String g : groupFields) {
                key.add(row[meta.getFieldIndex(g)]);
            }
            List<Object> values = groups.computeIfAbsent(key, k -> new ArrayList<>());
            if (row[valueIndex] != null) {
                values.add(row[valueIndex]);
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (Map.Entry<List<Object>, List<Object>> e : groups.entrySet()) {
            Object[] row = e.getKey().toArray(new Object[groupFields.length + 1]);
            row[groupFields.length] = aggregate(e.getValue());
            rows.add(row);
        }
        Field[] fields = new Field[groupFields.length + 1];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = meta.getField(groupFields[i]);
        }
        fields[groupFields.length] = new Field(field, meta.getField(field).getDataType(), true);
        return new DataSet(new RowMeta(fields), rows);
    }

    private Object aggregate(List<Object> values) {
        if ("count".equals(function)) {
            return (long) values.size();
        }
        if (values.isEmpty()) {
            return null;
        }
        Object best = values.get(0);
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            sum = sum.add(DynamicObject.toDecimal(value));
            int c = QFilter.compare(value, best);
            if ("max".equals(function) ? c > 0 : c < 0) {
                best = value;
            }
        }
        if ("sum".equals(function)) {
            return sum;
        }
        if ("avg".equals(function)) {
            return sum.divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return best;
    }
}

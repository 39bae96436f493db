// Stand-in for the host platform's ORM entry point: counts and pages over the in-memory store.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return MemoryStore.query(entity, "id", filters, null).getRows().size();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int offset, int length) {
        DataSet all = MemoryStore.query(entity, fields, filters, orderBy);
        List<Object[]> rows = all.getRows();
        int from = Math.min(Math.max(offset, 0), rows.size());
        int to = length < 0 ? rows.size() : Math.min(rows.size(), from + length);
        return new DataSet(all.getRowMeta(), rows.subList(from, to));
    }
}

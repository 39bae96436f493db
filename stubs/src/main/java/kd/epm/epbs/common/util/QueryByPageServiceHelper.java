// Stand-in for the base module's paged query helper: 0-based pages over the query service's rows.
package kd.epm.epbs.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryByPageServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    /** Rows pageIndex*pageSize .. (pageIndex+1)*pageSize-1 of the ordered query; past the end gives an empty page. */
    public static DynamicObjectCollection queryByPage(String entity, String fields, QFilter[] filters, String orderBy,
                                                      int pageIndex, int pageSize) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, fields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(entity);
        int from = Math.max(pageIndex, 0) * pageSize;
        if (from < all.size()) {
            page.addAll(all.subList(from, Math.min(from + pageSize, all.size())));
        }
        return page;
    }

    /** The number of distinct objects the filters match. */
    public static int queryCount(String entity, QFilter[] filters) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.get("id"));
        }
        return ids.size();
    }
}

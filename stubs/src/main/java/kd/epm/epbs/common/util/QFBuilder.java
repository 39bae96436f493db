// Stand-in for the base module's query filter builder helpers.
package kd.epm.epbs.common.util;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    /** Visits the filter and, depth first, every filter and-ed or or-ed onto it. */
    public static void iterator(QFilter filter, Consumer<QFilter> visitor) {
        if (filter == null) {
            return;
        }
        visitor.accept(filter);
        for (Object[] nest : filter.getNests()) {
            iterator((QFilter) nest[1], visitor);
        }
    }

    /** One filter matching when any item's filter matches; the first item's filter is extended in place. */
    public static <T> QFilter iterator2AllOr(List<T> items, Function<T, QFilter> toFilter) {
        QFilter result = null;
        for (T item : items) {
            QFilter filter = toFilter.apply(item);
            if (filter != null) {
                result = result == null ? filter : result.or(filter);
            }
        }
        return result;
    }
}

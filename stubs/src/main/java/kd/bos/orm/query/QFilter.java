// Stand-in for the host platform's query filter: a condition plus and/or parts, applied left to
// right in place; evaluated against the in-memory store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The and/or parts, each {"and"|"or", QFilter}, in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    public boolean test(Function<String, Object> resolver) {
        boolean result = matches(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || actual.toString().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().isEmpty();
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String[] parts = value.toString().split("%", -1);
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Only % is a wildcard in this stub, so an underscore matches itself, unlike SQL LIKE,
            // where an underscore stands for any one character.
            pattern.append(i == 0 ? "" : ".*").append(java.util.regex.Pattern.quote(parts[i]));
        }
        return text(actual).matches("(?s)" + pattern);
    }

    private boolean contains(Object actual) {
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (same(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (same(actual, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(actual, value);
    }

    private static String text(Object v) {
        return v instanceof ILocaleString ? v.toString() : DynamicObject.toStr(v);
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        try {
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number || b instanceof Number) {
            return DynamicObject.toDecimal(num(a)).compareTo(DynamicObject.toDecimal(num(b)));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof ILocaleString)) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static Object num(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}

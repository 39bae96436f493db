// Stand-in for the host platform's database: one in-memory store of entity objects per JVM, with
// the entity metadata (references, entries, physical tables) read from entity-metadata.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Properties META = new Properties();
    /** Entity to its fields' default values, from the "default.<entity>.<field>" lines of the metadata. */
    private static final Map<String, Map<String, String>> DEFAULTS = new HashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);

    static {
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("entity-metadata.properties")) {
            if (in != null) {
                META.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : META.stringPropertyNames()) {
            if (key.startsWith("default.")) {
                int dot = key.lastIndexOf('.');
                DEFAULTS.computeIfAbsent(key.substring("default.".length(), dot), k -> new HashMap<>())
                        .put(key.substring(dot + 1), META.getProperty(key));
            }
        }
    }

    private MemoryStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static boolean isEntry(String entity, String field) {
        return entity != null && "entry".equals(META.getProperty(entity + "." + field));
    }

    static String refTarget(String entity, String field) {
        String target = entity == null ? null : META.getProperty(entity + "." + field);
        return "entry".equals(target) ? null : target;
    }

    /** A new object of the entity, carrying the default field values that the metadata declares for it. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(entity);
        DEFAULTS.getOrDefault(entity, Collections.emptyMap()).forEach(obj::set);
        return obj;
    }

    /** The entity whose physical table the raw SQL names. */
    public static String entityOfTable(String table) {
        return META.getProperty("table." + table.toLowerCase());
    }

    /** Follows "x_id" and "x.y" paths of an object through its reference fields. */
    public static Object resolve(DynamicObject obj, String key) {
        String entity = obj.getEntityName();
        Map<String, Object> values = obj.getValues();
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (values.containsKey(base) || refTarget(entity, base) != null) {
                return DynamicObject.toLong(values.get(base));
            }
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        Object value = values.get(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        String target = refTarget(entity, head);
        if (target == null) {
            return null;
        }
        if ("id".equals(rest)) {
            return DynamicObject.toLong(value);
        }
        DynamicObject ref = find(target, DynamicObject.toLong(value));
        return ref == null ? null : ref.get(rest);
    }

    /** The stored object that a reference field of the entity points at, as a copy, or null. */
    public static DynamicObject reference(String entity, String field, Object id) {
        String target = refTarget(entity, field);
        DynamicObject ref = target == null ? null : find(target, DynamicObject.toLong(id));
        return ref == null ? null : copy(ref, null);
    }

    private static synchronized DynamicObject find(String entity, long id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? null : table.get(id);
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getEntityName();
        assignIds(obj);
        DynamicObject stored = copy(obj, null);
        normalize(stored);
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        long id = DynamicObject.toLong(obj.getPkValue());
        DynamicObject existing = table.get(id);
        if (existing == null) {
            table.put(id, stored);
        } else {
            existing.getValues().putAll(stored.getValues());
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    row.getValues().putIfAbsent("seq", seq++);
                }
            }
        }
    }

    /** Reference values are stored as the target's id. */
    private static void normalize(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                e.setValue(DynamicObject.toLong(e.getValue()));
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    normalize(row);
                }
            }
        }
    }

    /** A deep copy; with fields given, only the named top-level properties, the id and the entries. */
    static DynamicObject copy(DynamicObject obj, Set<String> fields) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, null));
                }
            } else if (fields == null || fields.contains(e.getKey()) || "id".equals(e.getKey())) {
                if (value instanceof LocaleString) {
                    LocaleString text = new LocaleString();
                    text.putAll((LocaleString) value);
                    value = text;
                }
                copy.set(e.getKey(), value);
            }
        }
        return copy;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hits = select(entity, filters);
        Map<Long, DynamicObject> table = TABLES.get(entity);
        for (DynamicObject hit : hits) {
            table.remove(DynamicObject.toLong(hit.getPkValue()));
        }
        return hits.size();
    }

    /** Stored objects (not copies) of which some entry row combination passes every filter. */
    static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> hits = new ArrayList<>();
        List<String> paths = propertiesOf(filters);
        for (DynamicObject obj : objects(entity)) {
            for (Map<String, DynamicObject> rows : expand(entity, obj, paths)) {
                if (test(obj, rows, filters)) {
                    hits.add(obj);
                    break;
                }
            }
        }
        return hits;
    }

    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        Set<String> names = null;
        if (fields != null && !fields.trim().isEmpty() && !"*".equals(fields.trim())) {
            names = new LinkedHashSet<>();
            for (String field : fields.split(",")) {
                String name = field.trim().split("[.\\s]")[0];
                names.add(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name);
            }
        }
        List<DynamicObject> hits = select(entity, filters);
        hits.sort(comparator(orderBy, obj -> obj::get));
        DynamicObject[] result = new DynamicObject[hits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(hits.get(i), names);
        }
        return result;
    }

    /** Flat rows, one per entry row, keyed by the field text as written or its alias. */
    public static synchronized DataSet query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> exprs = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                exprs.add(parts[0].trim());
                keys.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            }
        }
        List<String> paths = new ArrayList<>(exprs);
        paths.addAll(propertiesOf(filters));
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject obj : objects(entity)) {
            for (Map<String, DynamicObject> rows : expand(entity, obj, paths)) {
                if (test(obj, rows, filters)) {
                    matches.add(new Object[]{obj, rows});
                }
            }
        }
        matches.sort(comparator(orderBy, m -> field -> value((DynamicObject) m[0], rows(m), field)));
        List<Object[]> data = new ArrayList<>();
        for (Object[] m : matches) {
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                Object value = value((DynamicObject) m[0], rows(m), exprs.get(i));
                row[i] = value instanceof LocaleString ? value.toString() : value;
            }
            data.add(row);
        }
        Field[] meta = new Field[keys.size()];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = new Field(keys.get(i), null, true);
        }
        return new DataSet(new RowMeta(meta), data);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> rows(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static Collection<DynamicObject> objects(String entity) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? Collections.<DynamicObject>emptyList() : new ArrayList<>(table.values());
    }

    private static boolean test(DynamicObject obj, Map<String, DynamicObject> rows, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(field -> value(obj, rows, field))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> propertiesOf(QFilter[] filters) {
        List<String> props = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, props);
            }
        }
        return props;
    }

    private static void collect(QFilter filter, List<String> props) {
        if (filter != null) {
            props.add(filter.getProperty());
            for (Object[] nest : filter.getNests()) {
                collect((QFilter) nest[1], props);
            }
        }
    }

    /** The entry paths ("dims", "dims.views") that the field paths go through. */
    private static List<String> entryPaths(String entity, Collection<String> fields) {
        Set<String> paths = new LinkedHashSet<>();
        for (String field : fields) {
            String owner = entity;
            String path = "";
            for (String seg : field.split("\\.")) {
                if (!isEntry(owner, seg)) {
                    break;
                }
                path = path.isEmpty() ? seg : path + "." + seg;
                owner = owner + "." + seg;
                paths.add(path);
            }
        }
        List<String> sorted = new ArrayList<>(paths);
        sorted.sort(Comparator.comparingInt(String::length));
        return sorted;
    }

    /** Each combination of entry rows of the object; an empty entry gives one combination with no row. */
    private static List<Map<String, DynamicObject>> expand(String entity, DynamicObject obj, Collection<String> fields) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String path : entryPaths(entity, fields)) {
            int dot = path.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject owner = dot < 0 ? obj : combo.get(path.substring(0, dot));
                Object rows = owner == null ? null : owner.getValues().get(path.substring(dot + 1));
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(combo);
                    copy.put(path, null);
                    next.add(copy);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(combo);
                    copy.put(path, row);
                    next.add(copy);
                }
            }
            combos = next;
        }
        return combos;
    }

    private static Object value(DynamicObject obj, Map<String, DynamicObject> rows, String field) {
        String best = null;
        for (String path : rows.keySet()) {
            if (field.startsWith(path + ".") && (best == null || path.length() > best.length())) {
                best = path;
            }
        }
        if (best == null) {
            return obj.get(field);
        }
        DynamicObject row = rows.get(best);
        return row == null ? null : row.get(field.substring(best.length() + 1));
    }

    /** Sorts by "a desc,b" text; nulls first in ascending order. */
    public static <T> Comparator<T> comparator(String orderBy, java.util.function.Function<T, java.util.function.Function<String, Object>> getter) {
        Comparator<T> result = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return result;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> one = (a, b) -> {
                Object x = getter.apply(a).apply(words[0]);
                Object y = getter.apply(b).apply(words[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.compare(x, y);
                return desc ? -c : c;
            };
            result = result.thenComparing(one);
        }
        return result;
    }
}

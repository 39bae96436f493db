// Stand-in for the host platform's raw SQL access: applies the "update <table> set f<field> = ..
// where f<field> in (..)" statements the code issues to the in-memory store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(.*)");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|in)\\s*(\\(.*?\\)|\\S+)\\s*");

    /**
     * Unlike the platform's DB.execute, which runs any SQL on the given route, this stub ignores
     * the route and accepts only an update whose table maps to a stored entity, with
     * comma-separated assignments and and-joined equality or in conditions; anything else throws
     * UnsupportedOperationException.
     */
    public static int execute(DBRoute route, SqlBuilder builder) {
        Matcher m = UPDATE.matcher(builder.getSQL());
        String entity = m.matches() ? MemoryStore.entityOfTable(m.group(1)) : null;
        if (entity == null) {
            throw new UnsupportedOperationException("Unsupported statement: " + builder.getSQL());
        }
        Iterator<Object> params = builder.getParams().iterator();
        Map<String, Object> sets = new LinkedHashMap<>();
        for (String part : m.group(2).split(",")) {
            String[] kv = part.split("=", 2);
            sets.put(field(kv[0]), value(kv[1].trim(), params));
        }
        List<QFilter> filters = new ArrayList<>();
        for (String part : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(part);
            if (!c.matches()) {
                throw new UnsupportedOperationException("Unsupported condition: " + part);
            }
            List<Object> values = new ArrayList<>();
            String list = c.group(3).replaceAll("^\\(|\\)$", "");
            for (String item : list.split(",")) {
                values.add(value(item.trim(), params));
            }
            filters.add(new QFilter(field(c.group(1)), "in", values));
        }
        DynamicObject[] rows = MemoryStore.load(entity, "id", filters.toArray(new QFilter[0]), null);
        for (DynamicObject row : rows) {
            sets.forEach(row::set);
        }
        SaveServiceHelper.save(rows);
        return rows.length;
    }

    private static String field(String column) {
        String name = column.trim().toLowerCase();
        return name.startsWith("f") ? name.substring(1) : name;
    }

    private static Object value(String text, Iterator<Object> params) {
        if ("?".equals(text)) {
            return params.next();
        }
        return text.startsWith("'") ? text.substring(1, text.length() - 1) : new java.math.BigDecimal(text);
    }
}

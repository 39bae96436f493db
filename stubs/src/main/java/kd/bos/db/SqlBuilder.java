// Stand-in for the host platform's SQL builder: statement text with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object value : values) {
            params.add(value);
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" in (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}

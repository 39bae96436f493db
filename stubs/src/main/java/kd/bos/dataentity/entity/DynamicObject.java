// Stand-in for the host platform's dynamic entity object: a map of field values, with reference
// paths ("x.y", "x_id") followed through the in-memory store.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.MemoryStore;

public class DynamicObject implements Serializable {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Unlike the platform, where a property must be declared by the entity type, this stub reads
     * any stored key and otherwise treats an unknown key as an entry name or a reference path
     * resolved by MemoryStore.
     */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (MemoryStore.isEntry(entityName, key)) {
            return getDynamicObjectCollection(key);
        }
        return MemoryStore.resolve(this, key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(entityName == null ? key : entityName + "." + key);
            values.put(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        return MemoryStore.reference(entityName, key, value);
    }

    public ILocaleString getLocaleString(String key) {
        Object value = get(key);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(String.valueOf(value));
    }

    public String getString(String key) {
        return toStr(get(key));
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key));
    }

    public Date getDate(String key) {
        return toDate(get(key));
    }

    public static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}

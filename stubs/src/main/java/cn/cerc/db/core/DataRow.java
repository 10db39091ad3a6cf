// Stand-in for the summer framework's record: named values in field order, typed getters, JSON and entity copy.
package cn.cerc.db.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class DataRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final FieldDefs fields;
    private transient DataSet dataSet;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    DataRow(DataSet dataSet, FieldDefs fields) {
        this.dataSet = dataSet;
        this.fields = fields;
    }

    /** A row from pairs of field code and value. */
    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs pairs of field and value");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    public FieldDefs getFields() {
        return fields;
    }

    public Map<String, Object> items() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public DataRow setValue(String field, Object value) {
        fields.add(field);
        items.put(field, normalize(value));
        return this;
    }

    /** Enums are kept by ordinal, dates as Datetime, the rest as they are. */
    static Object normalize(Object value) {
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof java.sql.Date d)
            return new FastDate(d.toLocalDate().atStartOfDay());
        if (value instanceof java.util.Date d)
            return new Datetime(d);
        if (value instanceof LocalDateTime d)
            return new Datetime(d);
        if (value instanceof LocalDate d)
            return new FastDate(d.atStartOfDay());
        if (value instanceof BigInteger b)
            return b.longValue();
        if (value instanceof Byte || value instanceof Short)
            return ((Number) value).intValue();
        return value;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    /** What the typed getters read: the field's value, or, for a field computed by onGetText, its text. */
    private Object value(String field) {
        FieldMeta meta = items.containsKey(field) ? null : fields.get(field);
        return meta != null && meta.computed() ? meta.getText(this) : items.get(field);
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    /** True when the field holds something other than null or empty text. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value);
    }

    public boolean isNull(String field) {
        return items.get(field) == null;
    }

    /** The text of the field: its value, or what its field's onGetText gives. */
    public String getText(String field) {
        FieldMeta meta = fields.get(field);
        return meta == null ? getString(field) : meta.getText(this);
    }

    public String getString(String field) {
        return asString(value(field));
    }

    static String asString(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal b)
            return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        return value.toString();
    }

    public int getInt(String field) {
        return (int) getLong(field);
    }

    public Integer getInteger(String field) {
        return getInt(field);
    }

    public long getLong(String field) {
        Object value = value(field);
        if (value instanceof Number n)
            return n.longValue();
        if (value instanceof Boolean b)
            return b ? 1 : 0;
        String text = asString(value).trim();
        if (text.isEmpty())
            return 0;
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%s is not a number: %s", field, text));
        }
    }

    public double getDouble(String field) {
        Object value = value(field);
        if (value instanceof Number n)
            return n.doubleValue();
        String text = asString(value).trim();
        if (text.isEmpty())
            return 0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("%s is not a number: %s", field, text));
        }
    }

    public boolean getBoolean(String field) {
        Object value = value(field);
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.doubleValue() != 0;
        String text = asString(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "on".equalsIgnoreCase(text);
    }

    /** The field as a date and time; an empty field gives one that holds no date. */
    public Datetime getDatetime(String field) {
        Object value = value(field);
        if (value instanceof Datetime d && !d.isEmpty())
            return new Datetime(d.asLocalDateTime());
        String text = asString(value);
        return text.isEmpty() ? Datetime.ofEmpty(new Datetime(0L).toDayStart()) : new Datetime(text);
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** Reads an enum kept by ordinal, or by name. */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        T[] values = clazz.getEnumConstants();
        Object value = value(field);
        String text = asString(value).trim();
        if (value instanceof Number || Utils.isNumeric(text)) {
            int index = (int) getLong(field);
            if (index < 0 || index >= values.length)
                throw new IllegalArgumentException(String.format("%s: %s out of %s", field, index, clazz.getSimpleName()));
            return values[index];
        }
        for (T item : values) {
            if (item.name().equals(text))
                return item;
        }
        return values[0];
    }

    public DataRow copyValues(DataRow source) {
        for (String field : source.fields.names()) {
            if (source.exists(field))
                setValue(field, source.getValue(field));
        }
        return this;
    }

    public DataRow copyValues(DataRow source, String... fields) {
        for (String field : fields)
            setValue(field, source.getValue(field));
        return this;
    }

    public DataRow delete(String field) {
        items.remove(field);
        return this;
    }

    public DataRow clear() {
        items.clear();
        return this;
    }

    /** A data set holding this row as its one record. */
    public DataSet toDataSet() {
        DataSet result = new DataSet();
        result.append().current().copyValues(this);
        return result;
    }

    // ---- entity copy: public or package fields of the entity class and its parents, by name ----

    public <T> T asEntity(Class<T> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : entityFields(clazz)) {
                if (exists(field.getName()))
                    field.set(entity, convert(getValue(field.getName()), field.getType()));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public DataRow loadFromEntity(Object entity) {
        try {
            for (Field field : entityFields(entity.getClass()))
                setValue(field.getName(), field.get(entity));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    public static List<Field> entityFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    /** Converts a stored value to an entity field's type. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Object value, Class<?> type) {
        if (value == null)
            return type.isPrimitive() ? convert(0, type) : null;
        if (type.isInstance(value) && !(value instanceof Datetime))
            return value;
        DataRow row = new DataRow().setValue("v", value);
        if (type == String.class)
            return row.getString("v");
        if (type == Integer.class || type == int.class)
            return row.getInt("v");
        if (type == Long.class || type == long.class)
            return row.getLong("v");
        if (type == Double.class || type == double.class)
            return row.getDouble("v");
        if (type == Float.class || type == float.class)
            return (float) row.getDouble("v");
        if (type == Boolean.class || type == boolean.class)
            return row.getBoolean("v");
        if (type == BigDecimal.class)
            return new BigDecimal(row.getString("v").isEmpty() ? "0" : row.getString("v"));
        if (type == FastDate.class)
            return row.getString("v").isEmpty() ? null : row.getFastDate("v");
        if (type == Datetime.class)
            return row.getString("v").isEmpty() ? null : row.getDatetime("v");
        if (type.isEnum())
            return row.getString("v").isEmpty() ? null : row.getEnum("v", (Class<Enum>) type);
        return value;
    }

    // ---- JSON ----

    public String json() {
        return toJsonObject().toString();
    }

    public DataRow setJson(String json) {
        items.clear();
        if (!Utils.isEmpty(json))
            readJson(JsonParser.parseString(json).getAsJsonObject());
        return this;
    }

    JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        for (var entry : items.entrySet()) {
            Object value = entry.getValue();
            if (value == null)
                obj.add(entry.getKey(), null);
            else if (value instanceof Number n)
                obj.add(entry.getKey(), new JsonPrimitive(n));
            else if (value instanceof Boolean b)
                obj.add(entry.getKey(), new JsonPrimitive(b));
            else
                obj.add(entry.getKey(), new JsonPrimitive(asString(value)));
        }
        return obj;
    }

    void readJson(JsonObject obj) {
        for (var entry : obj.entrySet())
            setValue(entry.getKey(), fromJson(entry.getValue()));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (!element.isJsonPrimitive())
            return element.toString();
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber()) {
            BigDecimal b = p.getAsBigDecimal();
            if (b.scale() <= 0 || b.stripTrailingZeros().scale() <= 0) {
                long l = b.longValue();
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return b.doubleValue();
        }
        return p.getAsString();
    }

    @Override
    public String toString() {
        return json();
    }
}

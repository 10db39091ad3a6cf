// Stand-in for the summer framework's where builder: conditions joined by and (or, within a group), values passed as ? parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jakarta.persistence.Table;

public class SqlWhere {
    private final SqlText sqlText;
    // Each item is a condition {join, text, values} or a group (another SqlWhere).
    private final List<Object> items = new ArrayList<>();
    private boolean or;

    public enum LinkOptionEnum {
        /** the value anywhere in the field: %value% */
        All,
        /** the field starts with the value: value% */
        Left,
        /** the field ends with the value: %value */
        Right
    }

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    /**
     * "select * from" the entity's table, with a where that already holds the corp of the handle when
     * the entity's key starts with the corp.
     */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        if (table == null)
            throw new IllegalArgumentException(entityClass.getName() + " has no @Table");
        SqlWhere where = new SqlText().add("select * from %s", table.name()).addWhere();
        EntityKey key = entityClass.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo())
            where.eq(key.fields()[0], handle.getCorpNo());
        return where;
    }

    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return add(field + " is null");
        return add(field + "=?", value);
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return add(field + " is not null");
        return add(field + "<>?", value);
    }

    /** The number of conditions and groups. */
    public int size() {
        return items.size();
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = switch (option) {
            case All -> "%" + value + "%";
            case Left -> value + "%";
            case Right -> "%" + value;
        };
        return add(field + " like ?", pattern);
    }

    /** The value anywhere in the field. */
    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    /** The field is one of the values; no values match nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return add("1=0");
        return add(field + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.toArray());
    }

    /** A group in brackets, joined to this one by and; inside it, or() joins the conditions that follow by or. */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(sqlText);
        items.add(group);
        return group;
    }

    public SqlWhere or() {
        this.or = true;
        return this;
    }

    private SqlWhere add(String item, Object... values) {
        items.add(new Object[] { or && !items.isEmpty() ? "or" : "and", item, values });
        return this;
    }

    /** The conditions as text with their values appended to params; empty when there is none. */
    private String text(List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            String join = "and", text;
            if (item instanceof SqlWhere group) {
                text = group.text(params);
                if (text.isEmpty())
                    continue;
                text = "(" + text + ")";
            } else {
                Object[] parts = (Object[]) item;
                join = (String) parts[0];
                text = (String) parts[1];
                for (Object value : (Object[]) parts[2])
                    params.add(value instanceof Enum<?> e ? e.ordinal() : value);
            }
            sb.append(sb.length() == 0 ? "" : " " + join + " ").append(text);
        }
        return sb.toString();
    }

    /** Writes "where ..." into the SQL text (nothing when there is no condition) and returns that text. */
    public SqlText build() {
        List<Object> params = new ArrayList<>();
        String text = text(params);
        if (!text.isEmpty())
            sqlText.addValues("where " + text, params);
        return sqlText;
    }
}

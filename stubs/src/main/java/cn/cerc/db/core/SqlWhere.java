// Stand-in for the summer framework's where builder: conditions joined by and, values passed as ? parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Table;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<String> items = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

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
            items.add(field + " is null");
        else
            add(field + "=?", value);
        return this;
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = switch (option) {
            case All -> "%" + value + "%";
            case Left -> value + "%";
            case Right -> "%" + value;
        };
        return add(field + " like ?", pattern);
    }

    private SqlWhere add(String item, Object value) {
        items.add(item);
        values.add(value instanceof Enum<?> e ? e.ordinal() : value);
        return this;
    }

    /** Writes "where ..." into the SQL text (nothing when there is no condition) and returns that text. */
    public SqlText build() {
        if (!items.isEmpty())
            sqlText.addValues("where " + String.join(" and ", items), values);
        return sqlText;
    }
}

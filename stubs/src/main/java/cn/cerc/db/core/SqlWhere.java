// Stand-in for the summer framework's where builder: conditions joined by and (or, after or()), values passed as ? parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jakarta.persistence.Table;

public class SqlWhere {
    private final SqlText sqlText;
    private final List<String> items = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    // groups opened by AND(): each is written, in brackets, in place of its null item
    private final List<SqlWhere> groups = new ArrayList<>();
    // how each item joins the ones before it
    private final List<String> links = new ArrayList<>();
    private String link = " and ";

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
            add(field + " is null", null);
        else
            add(field + "=?", value);
        return this;
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            add(field + " is not null", null);
        else
            add(field + "<>?", value);
        return this;
    }

    /** The field holds one of the values; no values matches nothing. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return add("1=0", null);
        for (Object value : values)
            this.values.add(value instanceof Enum<?> e ? e.ordinal() : value);
        items.add(field + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        links.add(link);
        return this;
    }

    /** From here on the conditions of this where are joined by or. */
    public SqlWhere or() {
        link = " or ";
        return this;
    }

    /** A group of conditions, joined to this where by and. */
    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(null);
        items.add(null);
        links.add(" and ");
        groups.add(group);
        return group;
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

    private SqlWhere add(String item, Object value) {
        items.add(item);
        links.add(link);
        if (item.contains("?"))
            values.add(value instanceof Enum<?> e ? e.ordinal() : value);
        return this;
    }

    /** Writes "where ..." into the SQL text (nothing when there is no condition) and returns that text. */
    public SqlText build() {
        List<Object> params = new ArrayList<>();
        String text = text(params);
        if (!text.isEmpty())
            sqlText.addValues("where " + text, params);
        return sqlText;
    }

    private String text(List<Object> params) {
        StringBuilder text = new StringBuilder();
        int value = 0, group = 0;
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            if (item == null) {
                item = groups.get(group++).text(params);
                if (item.isEmpty())
                    continue;
                item = "(" + item + ")";
            } else
                for (char c : item.toCharArray())
                    if (c == '?')
                        params.add(values.get(value++));
            text.append(text.length() > 0 ? links.get(i) : "").append(item);
        }
        return text.toString();
    }
}

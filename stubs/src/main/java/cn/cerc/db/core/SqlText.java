// Stand-in for the summer framework's SQL text: the statement being built, with the values of its ? parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlText() {
    }

    /** Statements for a server of that kind; all tables here are MySQL's. */
    public SqlText(SqlServerType type) {
    }

    /** Adds a line; with args it is formatted as String.format does, else taken as it is. */
    public SqlText add(String fmt, Object... args) {
        if (text.length() > 0)
            text.append(" ");
        text.append(args.length > 0 ? String.format(fmt, args) : fmt);
        return this;
    }

    /** Adds a line holding ? marks, with the values that stand for them in order. */
    public SqlText addValues(String sql, List<Object> values) {
        add(sql);
        params.addAll(values);
        return this;
    }

    /** At most this many rows are read. */
    public SqlText setMaximum(int maximum) {
        return add("limit %d", maximum);
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public String text() {
        return text.toString();
    }

    public List<Object> params() {
        return Collections.unmodifiableList(params);
    }

    @Override
    public String toString() {
        return text();
    }
}

// Stand-in for the summer framework's MySQL query: a DataSet read by SQL, whose appended, edited and deleted rows are written back.
package cn.cerc.db.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends SqlQuery {
    private static final long serialVersionUID = 1L;
    private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+`?(\\w+)`?");
    private static final Map<String, TableInfo> tables = new ConcurrentHashMap<>();
    private SqlText sql = new SqlText();
    private boolean readonly;
    private int maximum;
    // Values of each stored row as last read or written: the key of its update and the base of "changed".
    private final transient Map<DataRow, Map<String, Object>> saved = new IdentityHashMap<>();

    private record TableInfo(Set<String> columns, List<String> keys, String autoKey) {
    }

    /** Statements run on the connection of the thread's transaction where one is open (see Transaction). */
    public MysqlQuery(IHandle handle) {
    }

    public SqlText sql() {
        return sql;
    }

    /** Takes a statement built elsewhere (text and parameters) as this query's SQL. */
    public MysqlQuery setSql(SqlText sql) {
        this.sql = sql;
        return this;
    }

    @Override
    public MysqlQuery add(String fmt, Object... args) {
        sql.add(fmt, args);
        return this;
    }

    /** At most this many rows are read. */
    public MysqlQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    @Override
    public SqlWhere addWhere() {
        return sql.addWhere();
    }

    /** Runs the SQL text; the rows read can be edited, deleted and added to, and post() writes them. */
    public MysqlQuery open() {
        readonly = false;
        records().clear();
        saved.clear();
        MysqlServer.call(conn -> {
            String text = maximum > 0 ? sql.text() + " limit " + maximum : sql.text();
            try (PreparedStatement ps = prepare(conn, text, sql.params()); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    fields().add(meta.getColumnLabel(i));
                while (rs.next()) {
                    super.append();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        current().setValue(meta.getColumnLabel(i), rs.getObject(i));
                    saved.put(current(), new HashMap<>(current().items()));
                }
            }
            return null;
        });
        first();
        return this;
    }

    /** Runs the SQL text for reading only: nothing done to the rows is written. */
    @Override
    public MysqlQuery openReadonly() {
        open();
        readonly = true;
        return this;
    }

    @Override
    public MysqlQuery append() {
        super.append();
        return this;
    }

    /** Writes the current row to the table of the from clause: an insert for an appended row, else an update. */
    @Override
    public void post() {
        DataRow row = current();
        if (row == null || !writable())
            return;
        String table = table();
        TableInfo info = tableInfo(table);
        Map<String, Object> old = saved.get(row);
        Map<String, Object> values = new LinkedHashMap<>();
        for (var entry : row.items().entrySet()) {
            String field = entry.getKey();
            if (!info.columns.contains(field))
                continue;
            // a new row with an empty auto key gets the next one from the table
            if (old == null && field.equalsIgnoreCase(info.autoKey) && "".equals(entry.getValue()))
                continue;
            if (old == null ? entry.getValue() != null : !same(entry.getValue(), old.get(field)))
                values.put(field, entry.getValue());
        }
        if (old == null)
            insert(table, info, row, values);
        else if (!values.isEmpty()) {
            List<Object> params = new ArrayList<>(values.values());
            String where = keyWhere(info, old, params);
            String set = String.join(", ", values.keySet().stream().map(f -> f + "=?").toList());
            execute(String.format("update %s set %s where %s", table, set, where), params);
        }
        saved.put(row, new HashMap<>(row.items()));
    }

    /** Deletes the current row from the table of the from clause, then from the data set. */
    @Override
    public void delete() {
        DataRow row = current();
        if (row == null)
            return;
        Map<String, Object> old = saved.remove(row);
        if (old != null && writable()) {
            List<Object> params = new ArrayList<>();
            String table = table();
            String where = keyWhere(tableInfo(table), old, params);
            execute(String.format("delete from %s where %s", table, where), params);
        }
        super.delete();
    }

    private boolean writable() {
        return !readonly && storage() && !sql.text().isEmpty();
    }

    private String table() {
        Matcher m = FROM.matcher(sql.text());
        if (!m.find())
            throw new IllegalStateException("no table in: " + sql.text());
        return m.group(1);
    }

    private void insert(String table, TableInfo info, DataRow row, Map<String, Object> values) {
        String sqlText = String.format("insert into %s (%s) values (%s)", table, String.join(", ", values.keySet()),
                String.join(", ", Collections.nCopies(values.size(), "?")));
        MysqlServer.call(conn -> {
            try (PreparedStatement ps = prepare(conn, sqlText, new ArrayList<>(values.values()),
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (info.autoKey == null || !keys.next())
                        return null;
                    row.setValue(info.autoKey, keys.getLong(1));
                }
            }
            // read the row back, so that the column defaults the insert left out are in it
            try (PreparedStatement ps = prepare(conn, String.format("select * from %s where %s=?", table, info.autoKey),
                    List.of(row.getValue(info.autoKey))); ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.setValue(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
            }
            return null;
        });
    }

    private static String keyWhere(TableInfo info, Map<String, Object> old, List<Object> params) {
        List<String> items = new ArrayList<>();
        for (String key : info.keys) {
            if (!old.containsKey(key) || old.get(key) == null)
                throw new IllegalStateException("the row lacks its key " + key + ", it cannot be written");
            items.add(key + "=?");
            params.add(old.get(key));
        }
        if (items.isEmpty())
            throw new IllegalStateException("the table has no primary key, its rows cannot be written");
        return String.join(" and ", items);
    }

    private static void execute(String sqlText, List<Object> params) {
        MysqlServer.call(conn -> {
            try (PreparedStatement ps = prepare(conn, sqlText, params)) {
                return ps.executeUpdate();
            }
        });
    }

    private static TableInfo tableInfo(String table) {
        return tables.computeIfAbsent(table, name -> MysqlServer.call(conn -> {
            DatabaseMetaData meta = conn.getMetaData();
            Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            String autoKey = null;
            String pattern = name.replace("_", meta.getSearchStringEscape() + "_");
            try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, pattern, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT")))
                        autoKey = rs.getString("COLUMN_NAME");
                }
            }
            if (columns.isEmpty())
                throw new SQLException("no such table: " + name);
            List<String> keys = new ArrayList<>();
            try (ResultSet rs = meta.getPrimaryKeys(conn.getCatalog(), null, name)) {
                while (rs.next())
                    keys.add(rs.getString("COLUMN_NAME"));
            }
            return new TableInfo(columns, keys, autoKey);
        }));
    }

    private static PreparedStatement prepare(Connection conn, String sqlText, List<Object> params, int... options)
            throws SQLException {
        PreparedStatement ps = options.length > 0 ? conn.prepareStatement(sqlText, options[0])
                : conn.prepareStatement(sqlText);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Datetime d)
                value = d.isEmpty() ? null : d.asLocalDateTime();
            else if (value instanceof Enum<?> e)
                value = e.ordinal();
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number x && b instanceof Number y)
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        if (a instanceof Boolean || b instanceof Boolean)
            return Objects.equals(asBoolean(a), asBoolean(b));
        return a.toString().equals(b.toString());
    }

    private static Boolean asBoolean(Object v) {
        return v instanceof Boolean b ? b : v instanceof Number n ? n.intValue() != 0 : Boolean.valueOf(v.toString());
    }
}

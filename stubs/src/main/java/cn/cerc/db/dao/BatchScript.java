// Stand-in for the summer framework's batch script: statements written as text, separated by semicolons, run in order.
package cn.cerc.db.dao;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class BatchScript {
    private final List<String> statements = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();

    /** Statements run on the connection of the thread's transaction where one is open. */
    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String fmt, Object... args) {
        if (current.length() > 0)
            current.append(" ");
        current.append(args.length > 0 ? String.format(fmt, args) : fmt);
        return this;
    }

    /** Ends the statement being written. */
    public BatchScript addSemicolon() {
        if (!current.toString().isBlank())
            statements.add(current.toString());
        current.setLength(0);
        return this;
    }

    public void exec() {
        addSemicolon();
        MysqlServer.call(conn -> {
            try (Statement st = conn.createStatement()) {
                for (String sql : statements)
                    st.execute(sql);
            }
            return null;
        });
        statements.clear();
    }
}

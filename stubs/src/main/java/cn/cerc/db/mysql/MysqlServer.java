// Stand-in for the summer framework's MySQL connection holder: connections from settings, the thread's transaction, scripts.
package cn.cerc.db.mysql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import cn.cerc.mis.core.Application;

public class MysqlServer {
    private static final int MAX_IDLE = 8;
    private static final Deque<Connection> idle = new ConcurrentLinkedDeque<>();
    // The connection of the transaction open on this thread; every statement of the thread uses it.
    private static final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public interface SqlWork<T> {
        T apply(Connection conn) throws SQLException;
    }

    /** Runs work on the thread's transaction connection, or on a pooled one; SQL errors become unchecked. */
    public static <T> T call(SqlWork<T> work) {
        Connection conn = null;
        try {
            conn = acquire();
            return work.apply(conn);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (conn != null && conn != transaction.get())
                release(conn);
        }
    }

    private static Connection acquire() throws SQLException {
        Connection conn = transaction.get();
        if (conn != null)
            return conn;
        while ((conn = idle.poll()) != null) {
            if (conn.isValid(2))
                return conn;
            conn.close();
        }
        String url = String.format("jdbc:mariadb://%s:%s/%s", Application.getProperty("mysql.host", "127.0.0.1"),
                Application.getProperty("mysql.port", "3306"), Application.getProperty("mysql.database", "npl"));
        return DriverManager.getConnection(url, Application.getProperty("mysql.username", ""),
                Application.getProperty("mysql.password", ""));
    }

    private static void release(Connection conn) {
        try {
            if (idle.size() < MAX_IDLE && !conn.isClosed())
                idle.push(conn);
            else
                conn.close();
        } catch (SQLException e) {
            // a broken connection is dropped
        }
    }

    /** Starts a transaction on this thread; false when one is already open (the caller then joins it). */
    static boolean begin() {
        if (transaction.get() != null)
            return false;
        try {
            Connection conn = acquire();
            conn.setAutoCommit(false);
            transaction.set(conn);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return true;
    }

    static void commit() {
        call(conn -> {
            conn.commit();
            return null;
        });
    }

    /** Ends the thread's transaction: rolls back what was not committed and returns the connection. */
    static void end() {
        Connection conn = transaction.get();
        transaction.remove();
        try {
            conn.rollback();
            conn.setAutoCommit(true);
            release(conn);
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // already broken
            }
        }
    }

    /** Runs a class-path SQL script, one statement per ';' at a line end; lines starting with -- are skipped. */
    public static void runScript(String resource) {
        String text;
        try (InputStream in = MysqlServer.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null)
                throw new IllegalArgumentException("no such script on the class path: " + resource);
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        call(conn -> {
            try (Statement st = conn.createStatement()) {
                for (String part : text.split("(?m);[ \\t]*\\r?$")) {
                    String sql = part.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (!sql.isEmpty())
                        st.execute(sql);
                }
            }
            return null;
        });
    }
}

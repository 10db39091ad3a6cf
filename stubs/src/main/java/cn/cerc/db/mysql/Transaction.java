// Stand-in for the summer framework's MySQL transaction: begun on the thread's connection, rolled back on close unless
// committed; what follows a commit is written at once.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    // A transaction opened inside another one joins it: only the outermost commits or rolls back.
    private final boolean owner;
    private boolean ended;

    public Transaction(IHandle handle) {
        this.owner = MysqlServer.begin();
    }

    public void commit() {
        if (owner && !ended) {
            MysqlServer.commit();
            close();
        }
    }

    @Override
    public void close() {
        if (owner && !ended)
            MysqlServer.end();
        ended = true;
    }
}

// Stand-in for the summer framework's entity base: a row of a table (@Table) whose fields are its columns, with hooks before writes.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public class CustomEntity {
    // Writes the entity back to the row it was read from; set by EntityOne and EntityMany.
    private transient Runnable poster;

    void setPoster(Runnable poster) {
        this.poster = poster;
    }

    /** Writes the changed entity back to its table; an entity that was not read from one can't be. */
    public void post() {
        if (poster == null)
            throw new IllegalStateException(getClass().getSimpleName() + " was not read from a table");
        poster.run();
    }

    /** Runs before a new row is written. */
    public void onInsertPost(IHandle handle) {
    }

    /** Runs before a changed row is written. */
    public void onUpdatePost(IHandle handle) {
    }
}

// Stand-in for the summer framework's entity base: a row of a table (@Table) whose fields are its columns, with hooks before writes.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public class CustomEntity {

    /** Runs before a new row is written. */
    public void onInsertPost(IHandle handle) {
    }

    /** Runs before a changed row is written. */
    public void onUpdatePost(IHandle handle) {
    }
}

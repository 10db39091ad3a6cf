package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * How long an entry of the operation log (table history_log) is kept: a year, or for ever.
 */
public enum HistoryLevel {
    Year1, Forever;

    /** Logs what the user of the handle did, in the handle's corp. */
    public void append(IHandle handle, HistoryType type, String content) {
        append(handle, handle.getCorpNo(), type, content);
    }

    /** Logs what the user of the handle did, in the corp corpNo (000000 for the platform's log). */
    public void append(IHandle handle, String corpNo, HistoryType type, String content) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", "history_log");
        query.open();
        query.append().setValue("corp_no_", corpNo).setValue("level_", ordinal()).setValue("type_", type.ordinal())
                .setValue("content_", content).setValue("user_code_", handle.getUserCode())
                .setValue("create_time_", new Datetime());
        query.post();
    }
}

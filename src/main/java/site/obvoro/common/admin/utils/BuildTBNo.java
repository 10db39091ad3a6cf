/*
 * Hands out document numbers from a counter in tb_no_sequence, kept under the corp, the type's
 * name and the day, raised in one statement and read back on the same connection.
 */
package site.obvoro.common.admin.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

import site.obvoro.common.admin.other.TBType;

/**
 * Numbers of documents: the type, the day and the day's count of that type in the corp, such as IM202601020001.
 */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String day = new Datetime().format("yyyyMMdd");
        int seq = MysqlServer.call(conn -> {
            // last_insert_id(expr) keeps the written count on this connection, so the select below
            // gets this call's value, not another's.
            try (var ps = conn.prepareStatement("insert into tb_no_sequence (corp_no_, tb_, day_, seq_) values (?, ?, ?, "
                    + "last_insert_id(1)) on duplicate key update seq_=last_insert_id(seq_+1)")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, tb.name());
                ps.setString(3, day);
                ps.executeUpdate();
            }
            try (var st = conn.createStatement(); var rs = st.executeQuery("select last_insert_id()")) {
                rs.next();
                return rs.getInt(1);
            }
        });
        // Padded to four digits: count 3 gives IM202601020003.
        return String.format("%s%s%04d", tb.name(), day, seq);
    }
}

package site.obvoro.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A company option: a value per corp kept in the table corp_options under the option's code (the
 * class's simple name); an option that is not set reads as "".
 */
public abstract class CorpOption {

    public String getValue(IHandle handle) {
        return getOtherValue(handle, handle.getCorpNo());
    }

    public String getOtherValue(IHandle handle, String corpNo) {
        return read(handle, corpNo, getClass().getSimpleName());
    }

    public static String read(IHandle handle, String corpNo, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_options");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Value_");
    }
}

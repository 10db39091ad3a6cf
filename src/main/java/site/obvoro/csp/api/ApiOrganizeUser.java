package site.obvoro.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The corps that a user of the CSP server works in.
 */
public interface ApiOrganizeUser {
    /** Lets the user user_code_, added by the corp origin_corp_no_, work in the corp belong_corp_no_. */
    DataSet joinOrganization(IHandle handle, DataRow headIn);
}

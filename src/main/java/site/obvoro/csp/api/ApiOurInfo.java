package site.obvoro.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Companies of the CSP server, and the groups they form.
 */
public interface ApiOurInfo {
    /** The companies of the group that corpNo heads (CorpNo_, ShortName_), the group corp among them. */
    DataSet getGroupCompanyList(IHandle handle, String corpNo);

    /** The handle's corp as a row when it heads a group; no row otherwise. */
    DataSet queryIsGroup(IHandle handle, DataSet dataIn);
}

package site.obvoro.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * A user's resource-authorisation settings on the CSP server: which of customers, cars, captains and drivers
 * the user sees only where granted.
 */
public interface ApiUserInfoOpenAuthDownload {
    /** The settings of the user user_code_ in the head of the answer; user_code_ is empty when there are none. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

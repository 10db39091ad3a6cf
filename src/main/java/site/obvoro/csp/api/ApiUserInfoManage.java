package site.obvoro.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Users of the CSP server: made, and their phone numbers changed.
 */
public interface ApiUserInfoManage {
    /** The user of corp corpNo with the phone number mobile, made (named name_) when there is none; answers userCode. */
    DataSet importUser(IHandle handle, DataRow headIn);

    /** Gives the user UserCode_ the phone number Mobile_. */
    DataSet updateDriverPhone(IHandle handle, DataRow headIn);
}

package site.obvoro.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Users of the CSP server. The head of dataIn names the corp (CorpNo_) and what is looked for.
 */
public interface ApiUserInfo {
    /** The users who work in the department DeptCode_. */
    DataSet searchDept(IHandle handle, DataSet dataIn);

    /** The users who work in the department DeptCode_ or below it. */
    DataSet searchStaff(IHandle handle, DataSet dataIn);

    /** The department DeptCode_ and every department below it. */
    DataSet searchAllDept(IHandle handle, DataSet dataIn);

    /** The user of corp CorpNo_ with the phone number Mobile_. */
    DataSet getUserInfoByCorpCodeAndPhone(IHandle handle, DataSet dataIn);

    /** The users of the handle's corp. */
    DataSet userList(IHandle handle, DataSet dataIn);
}

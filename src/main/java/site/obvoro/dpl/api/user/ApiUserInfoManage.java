package site.obvoro.dpl.api.user;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Users of the DPL server (the shared data platform).
 */
public interface ApiUserInfoManage {
    /** The user of corp corpNo with the phone number mobile, made (named name_) when there is none; answers userCode. */
    DataSet importUser(IHandle handle, DataSet dataIn);

    /** Gives the user UserCode_ the phone number Mobile_. */
    DataSet updateDriverPhone(IHandle handle, DataSet dataIn);
}

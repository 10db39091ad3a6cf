package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Enables or disables (status_) the manager with the phone manage_phone_ (of the corp corp_no_) of a site code (code_).
 */
public interface ApiManagePersonsModify {
    DataSet execute(IHandle handle, DataSet dataIn);
}

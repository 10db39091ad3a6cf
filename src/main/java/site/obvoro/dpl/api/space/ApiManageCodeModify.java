package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Saves a site code of the handle's corp (code_): its using unit, status, remark and queueing settings.
 */
public interface ApiManageCodeModify {
    DataSet execute(IHandle handle, DataSet dataIn);
}

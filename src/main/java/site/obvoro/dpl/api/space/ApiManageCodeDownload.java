package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * One site code of the handle's corp (manage_code_): the site and its queueing settings.
 */
public interface ApiManageCodeDownload {
    DataSet execute(IHandle handle, DataSet dataIn);
}

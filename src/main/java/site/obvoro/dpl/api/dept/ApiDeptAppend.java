package site.obvoro.dpl.api.dept;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a fleet (Name_, Depute_, fleet_) to the platform; its row comes back.
 */
public interface ApiDeptAppend {
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.fpl.api.driver;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a driver to the handle's corp.
 */
public interface ApiDriverAppend {
    /** The driver of the fields of headIn (name_ and phone_num_ required); the new driver's row comes back. */
    DataSet append(IHandle handle, DataRow headIn);
}

package site.obvoro.dpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a driver, the fields of the first record or the head of dataIn, to the platform.
 */
public interface ApiDriverInfoAppend {
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.fpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Searches the drivers of the handle's corp.
 */
public interface ApiDriverInfoSearch {
    /** The drivers matching the fields of the head of dataIn. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.dpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Searches the drivers of the platform (the driver home) by the fields of the first record, or the head, of dataIn.
 */
public interface ApiDriverInfoSearch {
    DataSet execute(IHandle handle, DataSet dataIn);
}

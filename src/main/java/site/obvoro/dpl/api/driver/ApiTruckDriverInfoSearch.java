package site.obvoro.dpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Searches the drivers of the driver home (the truck drivers of the platform) by the fields of the first record, or the head, of dataIn.
 */
public interface ApiTruckDriverInfoSearch {
    DataSet execute(IHandle handle, DataSet dataIn);
}

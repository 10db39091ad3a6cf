package site.obvoro.dpl.api.car;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a car type to the handle's corp.
 */
public interface ApiCarTypeAppend {
    /** Adds the car type name_ (enabled as enable_ says); its row comes back. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.dpl.api.car;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a vehicle to the handle's corp.
 */
public interface ApiPCarRegistrationBaseAppend {
    /** The vehicle of the fields of dataIn (car_num_ required); the new vehicle's row comes back. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

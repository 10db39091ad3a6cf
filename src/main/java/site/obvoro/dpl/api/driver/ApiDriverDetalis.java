package site.obvoro.dpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Drivers of the platform.
 */
public interface ApiDriverDetalis {
    /** Gives the driver driver_user_code_ the phone number new_phone_num_ in place of old_phone_num_. */
    DataSet updateDriverPhone(IHandle handle, DataSet dataIn);
}

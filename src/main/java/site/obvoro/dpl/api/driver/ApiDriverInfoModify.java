package site.obvoro.dpl.api.driver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Changes drivers of the platform: each record of dataIn names one by driver_user_code_.
 */
public interface ApiDriverInfoModify {
    DataSet execute(IHandle handle, DataSet dataIn);
}

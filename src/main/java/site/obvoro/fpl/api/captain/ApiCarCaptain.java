package site.obvoro.fpl.api.captain;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The captains of a corp, for other servers of the platform.
 */
public interface ApiCarCaptain {
    /** The captain captain_user_code_ with its supplier and fleet names. */
    DataSet download(IHandle handle, DataSet dataIn);
}

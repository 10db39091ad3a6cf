package site.obvoro.dpl.api.enclosure;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Gives the platform's object obj_code_ (of the head) the attachments that are the records of dataIn.
 */
public interface ApiTruckEnclosureSyncData {
    DataSet execute(IHandle handle, DataSet dataIn);
}

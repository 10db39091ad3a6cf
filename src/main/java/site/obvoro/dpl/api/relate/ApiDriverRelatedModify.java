package site.obvoro.dpl.api.relate;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The relation, kept by the DPL server, of a driver (driver_user_code_) with a corporation
 * (related_corporation_).
 */
public interface ApiDriverRelatedModify {
    /** Keeps the relation with the state and the flags that dataIn gives. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

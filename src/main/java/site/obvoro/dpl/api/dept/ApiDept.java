package site.obvoro.dpl.api.dept;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The fleets (departments) of the platform.
 */
public interface ApiDept {
    /** The fleet of the code Code_ or the name Name_. */
    DataSet downloadDeptInfo(IHandle handle, DataSet dataIn);

    /** Adds the fleet Name_ (fleet_, Remark_); its code comes back in the head (code_). */
    DataSet append(IHandle handle, DataSet dataIn);
}

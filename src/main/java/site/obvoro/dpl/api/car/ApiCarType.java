package site.obvoro.dpl.api.car;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The car types of the handle's corp.
 */
public interface ApiCarType {
    /** The car types, narrowed by name_ and code_ where given. */
    DataSet search(IHandle handle, DataSet dataIn);

    /** The car type of the code code_. */
    DataSet download(IHandle handle, DataSet dataIn);

    /** The car type of the name name_. */
    DataSet downloadByName(IHandle handle, DataSet dataIn);

    /** Adds the car type name_ (the one of that name where there is one); its row comes back. */
    DataSet append(IHandle handle, DataSet dataIn);
}

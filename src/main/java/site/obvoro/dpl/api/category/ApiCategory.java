package site.obvoro.dpl.api.category;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The categories of the platform (such as vehicle energy types).
 */
public interface ApiCategory {
    /** The category of the code code_. */
    DataSet download(IHandle handle, DataSet dataIn);

    /** The category of the name name_, under parent_code_ where given. */
    DataSet getCategoryByName(IHandle handle, DataSet dataIn);

    /** Adds the category name_ under parent_code_ (the one of that name where there is one); its row comes back. */
    DataSet append(IHandle handle, DataSet dataIn);
}

package site.obvoro.dpl.api.category;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Adds a category (name_, parent_code_, disable_) to the platform; its row comes back.
 */
public interface ApiCategoryAppend {
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Categories of the CSP server, kept per corp; corp 000000 holds those common to all corps.
 */
public interface ApiCategoryCommon {
    /** The categories of corp_no_ under parent_code_, narrowed by name_ and disable_ where given. */
    DataSet search(IHandle handle, DataSet dataIn);
}

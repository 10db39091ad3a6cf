package site.obvoro.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The CSP server's cache of panels' figures, by key: what was kept (cache_time_, and modify_value_, the figures
 * in a DataSet's JSON form), and keeping new figures (key_, cache_time_, data_).
 */
public interface ApiPanelCache {
    DataSet download(IHandle handle, DataRow headIn);

    DataSet setCache(IHandle handle, DataRow headIn);
}

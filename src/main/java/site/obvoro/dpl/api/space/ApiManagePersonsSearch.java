package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The managers of a site code (code_): name, phone, corp, when they were bound and whether they are enabled.
 */
public interface ApiManagePersonsSearch {
    DataSet execute(IHandle handle, DataSet dataIn);
}

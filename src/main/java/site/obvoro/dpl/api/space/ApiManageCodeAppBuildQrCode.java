package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The link that the app's QR code of a site code (manage_code_) opens, in url: for that site, or for all the
 * corp's sites (select_all_), as the role space_role_.
 */
public interface ApiManageCodeAppBuildQrCode {
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The WeChat mini-program code of a site code (manage_code_) as a base64 PNG (qr_code_) with its caption (name_)
 * and the site's using unit (use_unit_): type_ 1 for that site, 2 for all the corp's sites.
 */
public interface ApiManageCodeBuildQrCode {
    DataSet execute(IHandle handle, DataSet dataIn);
}

package site.obvoro.dpl.api.camera;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The pictures that drivers take with the watermark camera app, kept by the DPL server.
 */
public interface ApiWatermarkCamera {
    /**
     * The pictures of the driver driver_user_code_ (src_, category_, remark_, user_name_, and info_: the JSON of
     * where it was taken, address_), taken from start_time_ to end_time_ and of category_ where given.
     */
    DataSet search(IHandle handle, DataSet dataIn);
}

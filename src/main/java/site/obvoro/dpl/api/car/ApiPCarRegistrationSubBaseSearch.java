package site.obvoro.dpl.api.car;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The vehicles of every corp of the platform.
 */
public interface ApiPCarRegistrationSubBaseSearch {
    /** The vehicles of every corp with the plate car_num_, each with its corp_no_ and car_no_. */
    DataSet execute(IHandle handle, DataSet dataIn);
}

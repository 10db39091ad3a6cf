// Stand-in for the DPL server's driver append (ApiDriverInfoAppend): a driver of the platform corp 220701 in this program's p_driver_info, through its own append.
package site.obvoro.dpl.api.driver;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.fpl.api.driver.ApiDriverAppend;

@Component
public class LocalDriverInfoAppend implements ApiDriverInfoAppend {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return SpringBean.get(ApiDriverAppend.class).append(new RemoteToken(handle, "220701"),
                dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0));
    }
}

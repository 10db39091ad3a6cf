// Stand-in for the DPL server's driver searches (ApiDriverInfoSearch, ApiTruckDriverInfoSearch): the drivers of the platform corp 220701 in this program's p_driver_info, through its own search.
package site.obvoro.dpl.api.driver;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.FplServices;

@Component
public class LocalDriverInfoSearch implements ApiDriverInfoSearch, ApiTruckDriverInfoSearch {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return FplServices.SvrDriverInfoBase.search.callRemote(new RemoteToken(handle, "220701"),
                dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0)).dataOut();
    }
}

// Stand-in for the DPL server's driver changes (ApiDriverInfoModify, ApiDriverDetalis): drivers of the platform corp 220701 in this program's p_driver_info, through its own modify.
package site.obvoro.dpl.api.driver;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.FplServices;

@Component
public class LocalDriverInfoModify implements ApiDriverInfoModify, ApiDriverDetalis {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return FplServices.SvrDriverInfoBase.modify.callRemote(new RemoteToken(handle, "220701"), dataIn).dataOut();
    }

    /** A driver that the driver home does not have keeps nothing to change there. */
    @Override
    public DataSet updateDriverPhone(IHandle handle, DataSet dataIn) {
        DataRow in = dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
        if (FplServices.SvrDriverInfoBase.search.callRemote(new RemoteToken(handle, "220701"),
                DataRow.of("driver_user_code_", in.getString("driver_user_code_"))).dataOut().eof())
            return new DataSet().setOk();
        return execute(handle, DataRow.of("driver_user_code_", in.getString("driver_user_code_"), "phone_num_",
                in.getString("new_phone_num_")).toDataSet());
    }
}

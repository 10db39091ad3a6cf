// Stand-in for the DPL server's fleets (ApiDept, ApiDeptAppend): the fleets of the platform corp 220701, through this
// program's own department services.
package site.obvoro.dpl.api.dept;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.FplServices;

@Component
public class LocalDept implements ApiDept, ApiDeptAppend {

    @Override
    public DataSet downloadDeptInfo(IHandle handle, DataSet dataIn) {
        return FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    @Override
    public DataSet append(IHandle handle, DataSet dataIn) {
        return FplServices.SvrDept.append.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return FplServices.SvrDeptBase.append.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }
}

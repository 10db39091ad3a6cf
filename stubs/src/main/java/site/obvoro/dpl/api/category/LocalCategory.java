// Stand-in for the DPL server's categories (ApiCategory, ApiCategoryAppend): the categories of the platform corp
// 220701, through this program's own category service.
package site.obvoro.dpl.api.category;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.FplServices;

@Component
public class LocalCategory implements ApiCategory, ApiCategoryAppend {

    @Override
    public DataSet download(IHandle handle, DataSet dataIn) {
        return FplServices.SvrCategory.download.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    @Override
    public DataSet getCategoryByName(IHandle handle, DataSet dataIn) {
        return FplServices.SvrCategory.getCategoryByName.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    @Override
    public DataSet append(IHandle handle, DataSet dataIn) {
        return FplServices.SvrCategory.append.callRemote(new RemoteToken(handle, "220701"), in(dataIn)).dataOut();
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return append(handle, dataIn);
    }

    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }
}

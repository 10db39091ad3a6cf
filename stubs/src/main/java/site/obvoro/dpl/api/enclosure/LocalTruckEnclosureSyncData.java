// Stand-in for the DPL server's attachment sync (ApiTruckEnclosureSyncData): the attachments of the platform corp
// 220701 in this program's p_accessory; a file is the same where its path_ is.
package site.obvoro.dpl.api.enclosure;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import com.sytenix.npl.entity.PAccessorysEntity;

@Component
public class LocalTruckEnclosureSyncData implements ApiTruckEnclosureSyncData {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        String objCode = dataIn.head().getString("obj_code_");
        MysqlQuery target = new MysqlQuery(handle);
        target.add("select * from %s", "p_accessory");
        target.addWhere().eq("corp_no_", "220701").eq("obj_code_", objCode)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal()).build();
        target.open();
        for (DataRow row : dataIn) {
            if (target.locate("path_", row.getString("path_")))
                continue;
            target.append().current().copyValues(row);
            target.setValue("UID_", null).setValue("corp_no_", "220701").setValue("obj_code_", objCode);
            target.post();
        }
        return new DataSet().setOk();
    }
}

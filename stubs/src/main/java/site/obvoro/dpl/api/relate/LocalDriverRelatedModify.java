// Stand-in for the DPL server's driver-corporation relations (ApiDriverRelatedModify): kept in this program's table p_driver_related.
package site.obvoro.dpl.api.relate;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalDriverRelatedModify implements ApiDriverRelatedModify {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow in = dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
        MysqlQuery related = new MysqlQuery(handle);
        related.add("select * from %s", "p_driver_related");
        related.addWhere().eq("driver_user_code_", in.getString("driver_user_code_"))
                .eq("related_corporation_", in.getString("related_corporation_")).build();
        related.open();
        if (related.eof())
            related.append();
        for (String field : new String[] { "driver_user_code_", "related_corporation_", "related_corporation_status_",
                "driver_information_", "disable_", "sync_driver_data_" }) {
            if (in.exists(field))
                related.setValue(field, in.getValue(field));
        }
        related.post();
        return new DataSet().setOk();
    }
}

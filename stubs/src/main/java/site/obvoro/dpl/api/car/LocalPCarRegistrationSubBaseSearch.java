// Stand-in for the DPL server's search of the vehicles of all corps (ApiPCarRegistrationSubBaseSearch): read from this program's table p_car_registration.
package site.obvoro.dpl.api.car;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalPCarRegistrationSubBaseSearch implements ApiPCarRegistrationSubBaseSearch {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow in = dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        query.addWhere().eq("car_num_", in.getString("car_num_")).build();
        query.add("order by corp_no_");
        return query.openReadonly().setOk();
    }
}

package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Drivers bound to cars (table p_driver_binding_record), with the car's plate.
 */
@Component
public class SvrDriverCarBindingBase implements IService {

    @Description("查询司机与车辆的绑定")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*,c.car_num_ from %s b", "p_driver_binding_record");
        query.add("left join %s c on c.corp_no_=b.corp_no_ and c.car_no_=b.car_no_", "p_car_registration");
        SqlWhere where = query.addWhere().eq("b.corp_no_", handle.getCorpNo());
        for (String field : new String[] { "car_no_", "driver_no_", "driver_user_code_" }) {
            if (headIn.hasValue(field))
                where.eq("b." + field, headIn.getString(field));
        }
        if (headIn.hasValue("car_num_"))
            where.eq("c.car_num_", headIn.getString("car_num_"));
        if (headIn.hasValue("current_binding_"))
            where.eq("b.current_binding_", headIn.getBoolean("current_binding_"));
        where.build();
        query.add("order by b.binding_date_ desc");
        return query.openReadonly().setOk();
    }
}

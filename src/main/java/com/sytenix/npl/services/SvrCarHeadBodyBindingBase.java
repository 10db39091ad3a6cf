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
 * Truck heads bound to trailers (table p_car_binding): the head (car_no_, car_num_) and its trailer (binding_no_,
 * binding_num_), one row a pair, current_binding_ while the trailer is in use.
 */
@Component
public class SvrCarHeadBodyBindingBase implements IService {

    @Description("查询车头挂车绑定")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_binding");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        for (String field : new String[] { "car_no_", "car_num_", "binding_no_", "binding_num_" }) {
            if (headIn.hasValue(field))
                where.eq(field, headIn.getString(field));
        }
        if (headIn.hasValue("current_binding_"))
            where.eq("current_binding_", headIn.getBoolean("current_binding_"));
        where.build();
        query.add("order by current_binding_ desc, binding_date_ desc");
        return query.openReadonly().setOk();
    }
}

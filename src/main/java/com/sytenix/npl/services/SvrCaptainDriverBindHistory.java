/*
 * Lists a driver's binding history with captains, newest first by UID_. A corp given as corp_no_
 * is read instead of the signed-in corp.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/**
 * Each binding and unbinding of a driver and a captain (CaptainDriverBindHistoryEntity), with the captain's name.
 */
@Component
public class SvrCaptainDriverBindHistory implements IService {

    @Description("司机与车队长的绑定历史")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.*,c.captain_name_,c.captain_phone_ from %s h", "p_captain_driver_bind_history");
        // The left join keeps history rows whose captain has no info row; their name and phone
        // come back empty.
        query.add("left join %s c on c.corp_no_=h.corp_no_ and c.captain_user_code_=h.captain_user_code_",
                "p_car_captain_info");
        query.addWhere().eq("h.corp_no_", headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo())
                .eq("h.driver_user_code_", headIn.getString("driver_user_code_")).build();
        query.add("order by h.UID_ desc");
        return query.openReadonly().setOk();
    }
}

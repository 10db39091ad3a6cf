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
 * The cars and drivers sent for cargo orders (table p_arrange_car), which the dispatching module of the platform
 * keeps; arrange_car_status_ 2 is a sending that was cancelled.
 */
@Component
public class SvrArrangeCarBase implements IService {

    @Description("查询货单的派车")
    @DataValidate(value = "cargo_no_", name = "货单号", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_arrange_car");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cargo_no_", headIn.getString("cargo_no_")).build();
        return query.openReadonly().setOk();
    }
}

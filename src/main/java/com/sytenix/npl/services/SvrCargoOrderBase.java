/*
 * Reads one cargo order of the caller's corp by its number.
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
 * Cargo orders of the corp (table p_cargo_order), which the shipping module of the platform keeps.
 */
@Component
public class SvrCargoOrderBase implements IService {

    /**
     * The annotation declares cargo_no_ required. The lookup is bound to the caller's corp, so a
     * number that belongs to another corp returns an empty set.
     */
    @Description("查询货单")
    @DataValidate(value = "cargo_no_", name = "货单号", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_cargo_order");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cargo_no_", headIn.getString("cargo_no_")).build();
        return query.openReadonly().setOk();
    }
}

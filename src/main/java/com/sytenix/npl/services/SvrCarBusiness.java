/*
 * Builds a vehicle's activity list from the signed-in corp's repair settlements with status_ 1 for
 * one plate, newest first. To each row it adds a type label, the settling corp's short name and a
 * readable description.
 */
package com.sytenix.npl.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import site.obvoro.common.admin.services.cache.OurInfoList;

/**
 * What has happened to a vehicle (its page's 动态信息): the repair settlements (维保) that the repair module keeps.
 */
@Component
public class SvrCarBusiness implements IService {
    @Autowired
    private OurInfoList ourInfoList;

    @Description("查询车辆动态")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchCarActions(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // operate_corp_ is the corp that made the settlement. The loop below turns it into a short
        // name through OurInfoList.
        query.add("select tb_date_ as date_,tb_no_,corp_no_ as operate_corp_,amount_ from %s", "p_repair_settle");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("car_num_", headIn.getString("car_num_")).eq("status_", 1).build();
        query.add("order by tb_date_ desc");
        query.openReadonly();
        while (query.fetch()) {
            // Rows are changed only in the read-only result set. Example: tb_no_ X with amount_
            // 120 reads 维修结算 X，金额 120 元.
            query.setValue("type_", Lang.as("维保")).setValue("corp_name_", ourInfoList.getShortName(query.getString("operate_corp_")))
                    .setValue("action_", String.format(Lang.as("维修结算 %s，金额 %s 元"), query.getString("tb_no_"), query.getString("amount_")));
        }
        return query.setOk();
    }
}

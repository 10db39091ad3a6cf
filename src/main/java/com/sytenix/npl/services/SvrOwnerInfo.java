/*
 * Lists the corp's owners with their customers' names and marks each owner with its bind status to
 * one captain. Binding and unbinding are handed to SvrCarCaptain.updateRelationStatus.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.CaptainOwnerRelationEntity;

import site.obvoro.common.sign.FplServices;

/**
 * The corp's owners (货主), each working for a customer, and their relation with captains.
 */
@Component
public class SvrOwnerInfo implements IService {

    @Description("按手机号、客户名称查询货主，及其与车队长 captain_user_code_ 的绑定状态")
    public DataSet downloadOwnerByPhoneAndName(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.owner_user_code_,o.owner_name_,o.owner_phone_,c.Name_,c.ShortName_,c.Contact_,c.Mobile_");
        // A left join is used, so an owner whose customer code finds no cusinfo row is still
        // listed, with empty customer columns.
        query.add("from %s o left join %s c on c.CorpNo_=o.corp_no_ and c.Code_=o.cus_code_", "p_owner_info", "cusinfo");
        SqlWhere where = query.addWhere().eq("o.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("owner_phone_"))
            where.like("o.owner_phone_", headIn.getString("owner_phone_").trim());
        // The search text matches the customer's name, short name or contact. These are grouped as
        // one AND term, so they narrow the phone filter rather than widen it.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("c.Name_", text).or().like("c.ShortName_", text).or().like("c.Contact_", text);
        }
        where.build();
        query.openReadonly();

        // All relations of the one captain are loaded once and then matched to each owner in
        // memory.
        DataSet relations = EntityQuery.findDataSet(handle, CaptainOwnerRelationEntity.class,
                w -> w.eq("captain_user_code_", headIn.getString("captain_user_code_")));
        for (DataRow row : query) {
            DataRow relation = relations.lookup("owner_user_code_", row.getString("owner_user_code_"));
            // An owner with no relation row to that captain is reported as 未绑定; otherwise the
            // stored status_ is used. The value is set on the read-only result only.
            row.setValue("status_", relation == null ? CaptainOwnerRelationEntity.Status.未绑定.ordinal()
                    : relation.getInt("status_"));
        }
        return query.setOk();
    }

    @Description("货主与车队长绑定或解绑")
    @DataValidates({ @DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空"),
            @DataValidate(value = "captain_user_code_", name = "车队长编号", message = "%s 不能为空") })
    public boolean ownerBindCaptain(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // elseThrow turns a failed call into ServiceExecuteException, so true is returned only on
        // success.
        FplServices.SvrCarCaptain.updateRelationStatus.callLocal(handle, headIn).elseThrow();
        return true;
    }
}

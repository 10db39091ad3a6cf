/*
 * Serves driver-captain bindings for the signed-in corp. search joins each binding to its
 * captain's name and phone, newest update first, and searchCaptainBindDriver narrows that list to
 * bound rows. updateDriverCaptainBindStatus looks up the corp, captain and driver row, edits it or
 * appends one, and appends a history row in the same transaction. The status is stored as the
 * BindingStatus ordinal.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainDriverBindHistoryEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;

/**
 * The captains that a driver is bound to (table p_captain_driver_binding), each binding and unbinding kept in
 * CaptainDriverBindHistoryEntity's table.
 */
@Component
public class SvrCaptainDriver implements IService {

    @Description("司机绑定的车队长")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*,c.captain_name_,c.captain_phone_ from %s b", "p_captain_driver_binding");
        // Because this is an inner join, a binding whose captain has no row in p_car_captain_info
        // is left out.
        query.add("inner join %s c on c.corp_no_=b.corp_no_ and c.captain_user_code_=b.captain_user_code_",
                "p_car_captain_info");
        var where = query.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.driver_user_code_",
                headIn.getString("driver_user_code_"));
        // The status filter is optional: without it every status is returned. It is compared as
        // the int ordinal.
        if (headIn.hasValue("binding_status_"))
            where.eq("b.binding_status_", headIn.getInt("binding_status_"));
        where.build();
        query.add("order by b.update_time_ desc");
        return query.openReadonly().setOk();
    }

    @Description("司机当前绑定的车队长")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet searchCaptainBindDriver(IHandle handle, DataRow headIn) {
        // Reuses search with the ordinal of 已绑定 as the filter, so the result has the same columns
        // and order.
        return search(handle, DataRow.of("driver_user_code_", headIn.getString("driver_user_code_"), "binding_status_",
                BindingStatus.已绑定.ordinal()));
    }

    @Description("绑定或解绑司机与车队长")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    @DataValidate(value = "binding_status_", name = "绑定状态", message = "%s 不能为空")
    public DataSet updateDriverCaptainBindStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        String captainUserCode = headIn.getString("captain_user_code_");
        String driverUserCode = headIn.getString("driver_user_code_");
        BindingStatus status = headIn.getEnum("binding_status_", BindingStatus.class);
        // Refuses an unknown captain before anything is written.
        DataValidateException.stopRun(String.format(Lang.as("车队长 %s 不存在"), captainUserCode),
                EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode).isEmpty());
        // One timestamp is shared by the binding row and the history row, so both carry the same
        // time.
        Datetime now = new Datetime();
        // Both rows are posted inside this transaction, so they are committed together by
        // tx.commit.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery binding = new MysqlQuery(handle);
            binding.add("select * from %s", "p_captain_driver_binding");
            binding.addWhere().eq("corp_no_", handle.getCorpNo()).eq("captain_user_code_", captainUserCode)
                    .eq("driver_user_code_", driverUserCode).build();
            binding.open();
            // Unbinding a pair that has no row is refused, while binding such a pair creates the
            // row below. Example: status 未绑定 with eof gives the error; status 已绑定 with eof appends
            // a new row.
            DataValidateException.stopRun(Lang.as("司机未绑定该车队长"), binding.eof() && status == BindingStatus.未绑定);
            // create_time_ is set only on a new row, so an existing binding keeps its first
            // creation time.
            if (binding.eof())
                binding.append().setValue("corp_no_", handle.getCorpNo()).setValue("captain_user_code_", captainUserCode)
                        .setValue("driver_user_code_", driverUserCode).setValue("create_time_", now);
            // driver_no_ is overwritten on every call with whatever the request holds, even when
            // that field was not sent.
            binding.setValue("driver_no_", headIn.getString("driver_no_")).setValue("binding_status_", status.ordinal())
                    .setValue("update_time_", now);
            binding.post();
            MysqlQuery history = new MysqlQuery(handle);
            // The 1=0 condition opens an empty set with the table's columns, used only to append
            // one row.
            history.add("select * from %s where 1=0", "p_captain_driver_bind_history");
            history.open();
            // The operate type is read from the request field opera_type_.
            history.append().setValue("corp_no_", handle.getCorpNo()).setValue("captain_user_code_", captainUserCode)
                    .setValue("driver_user_code_", driverUserCode).setValue("driver_no_", headIn.getString("driver_no_"))
                    .setValue("operate_type_", headIn.getEnum("opera_type_", CaptainDriverBindHistoryEntity.OperateType.class))
                    .setValue("binding_status_", status).setValue("create_user_", handle.getUserCode()).setValue("create_time_", now);
            history.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }
}

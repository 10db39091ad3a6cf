/*
 * Reads and edits the handle's corp's rows of p_driver_binding_record. The two reads share the
 * joined query built by query and add their own conditions on alias b. modifyGroupHistory checks
 * the new dates, can move the neighbouring records of the same driver to meet them, and then posts
 * the edited record.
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The history of the bindings of drivers and cars (p_driver_binding_record), with the driver's name and phone and
 * the car's plate; the dates of a binding changed, with the driver's records before and after it.
 */
@Component
public class SvrPDriverBindingRecord implements IService {

    @Description("查询车辆的司机绑定历史")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet historySearch(IHandle handle, DataRow headIn) {
        MysqlQuery query = query(handle);
        // Sorts the newest binding first.
        query.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.car_no_", headIn.getString("car_no_")).build();
        query.add("order by b.binding_date_ desc");
        return query.openReadonly().setOk();
    }

    @Description("查询一条司机绑定历史")
    @DataValidate(value = "UID_", name = "唯一主键", message = "%s 不能为空")
    public DataSet historyDownload(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = query(handle);
        // car_no_ and driver_no_ are matched too, so a UID_ sent with a different car or driver
        // finds nothing.
        query.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.UID_", headIn.getInt("UID_"))
                .eq("b.car_no_", headIn.getString("car_no_")).eq("b.driver_no_", headIn.getString("driver_no_")).build();
        // Throws when no record matches.
        DataValidateException.stopRun(Lang.as("未查询到该绑定记录"), query.openReadonly().eof());
        return query.setOk();
    }

    /**
     * Sets the binding and unbinding dates of the record UID_; with changeBeforeAndAfterOne, the driver's record
     * before it ends when this one begins, and the one after it begins when this one ends.
     */
    @Description("修改司机绑定历史的绑定与解绑时间")
    @DataValidate(value = "UID_", name = "唯一主键", message = "%s 不能为空")
    @DataValidate(value = "binding_date_", name = "绑定时间", message = "%s 不能为空")
    public DataSet modifyGroupHistory(IHandle handle, DataRow headIn) throws DataValidateException {
        Datetime bindingDate = headIn.getDatetime("binding_date_");
        // Without unbinding_date_ the record is left open-ended, and null is posted.
        Datetime unbindingDate = headIn.hasValue("unbinding_date_") ? headIn.getDatetime("unbinding_date_") : null;
        // Equal dates are allowed; an unbinding date before the binding date throws.
        DataValidateException.stopRun(Lang.as("解绑时间不能早于绑定时间"),
                unbindingDate != null && unbindingDate.compareTo(bindingDate) < 0);
        MysqlQuery record = new MysqlQuery(handle);
        record.add("select * from %s", "p_driver_binding_record");
        record.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", headIn.getInt("UID_")).build();
        DataValidateException.stopRun(Lang.as("未查询到该绑定记录"), record.open().eof());
        if (headIn.getBoolean("changeBeforeAndAfterOne")) {
            MysqlQuery driver = new MysqlQuery(handle);
            driver.add("select * from %s", "p_driver_binding_record");
            // Loads every record of the same driver in the corp, ordered by their stored binding
            // dates rather than the new ones.
            driver.addWhere().eq("corp_no_", handle.getCorpNo()).eq("driver_no_", record.getString("driver_no_")).build();
            driver.add("order by binding_date_");
            driver.open();
            // at is the 0-based position of the edited record in this list. It is always found,
            // because the list holds all records of its driver.
            int at = driver.records().indexOf(driver.records().stream()
                    .filter(row -> row.getInt("UID_") == record.getInt("UID_")).findFirst().orElseThrow());
            if (at > 0) {
                // setRecNo takes at for the record before and at + 2 for the record after, which
                // fits record numbers counted from 1. For example, with R1, R2, R3 and R2 edited,
                // at is 1, so R1 is row 1 and R3 is row 3.
                driver.setRecNo(at);
                // The earlier record now ends at the moment the edited one begins.
                driver.setValue("unbinding_date_", bindingDate);
                driver.post();
            }
            // Applies only when there is a new unbinding date and a later record exists, so
            // editing the first or last record changes just one neighbour.
            if (unbindingDate != null && at + 1 < driver.size()) {
                driver.setRecNo(at + 2);
                driver.setValue("binding_date_", unbindingDate);
                driver.post();
            }
        }
        // Posted after the neighbours; a null unbinding date clears the stored one.
        record.setValue("binding_date_", bindingDate).setValue("unbinding_date_", unbindingDate);
        record.post();
        return record.setOk();
    }

    private static MysqlQuery query(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        // Left joins keep a record whose car or driver row is missing, with an empty plate, name
        // or phone.
        query.add("select b.*,c.car_num_,d.name_,d.phone_num_ from %s b", "p_driver_binding_record");
        query.add("left join %s c on c.corp_no_=b.corp_no_ and c.car_no_=b.car_no_", "p_car_registration");
        query.add("left join %s d on d.corp_no_=b.corp_no_ and d.driver_no_=b.driver_no_", "p_driver_info");
        return query;
    }
}

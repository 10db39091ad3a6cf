/*
 * Records which driver is bound to which car, and keeps one current binding per car and per
 * driver. search lists bindings with the car's plate. append and modify write a row and, when it
 * should be current, hand it to setCurrent. setCurrent ends the other current bindings of the same
 * car or driver before it marks this one. The row helper finds a car or driver of the corp and
 * stops the call when none is found.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.BindingStatus;

/**
 * Drivers bound to cars (table p_driver_binding_record), with the car's plate. A car has one driver in current use
 * and a driver one car: a binding made current ends (未绑定, unbinding_date_) the current ones of both.
 */
@Component
public class SvrDriverCarBindingBase implements IService {

    @Description("查询司机与车辆的绑定")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*,c.car_num_ from %s b", "p_driver_binding_record");
        // A left join keeps bindings whose car has no registration row, and their car_num_ comes
        // back empty.
        query.add("left join %s c on c.corp_no_=b.corp_no_ and c.car_no_=b.car_no_", "p_car_registration");
        SqlWhere where = query.addWhere().eq("b.corp_no_", handle.getCorpNo());
        // Filters carry the b. prefix because the joined car table has corp_no_ and car_no_
        // columns too.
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

    /**
     * Binds the driver (driver_no_ or driver_user_code_) to the car: its car_no_ and car_num_ as handed in (an import
     * binds a car it has yet to add), else the car of car_no_ or car_num_.
     */
    @Description("新增司机与车辆的绑定")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // When both car_no_ and car_num_ are given, the input row itself is used as the car.
        // Otherwise the car is looked up by car_no_ when present, else by car_num_.
        DataRow car = headIn.hasValue("car_no_") && headIn.hasValue("car_num_") ? headIn : row(handle, "p_car_registration",
                headIn.hasValue("car_no_") ? "car_no_" : "car_num_", headIn, Lang.as("未查询到车辆信息"));
        DataRow driver = row(handle, "p_driver_info", headIn.hasValue("driver_no_") ? "driver_no_" : "driver_user_code_",
                headIn, Lang.as("未查询到司机信息"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_binding_record");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("car_no_", car.getString("car_no_"))
                .eq("driver_no_", driver.getString("driver_no_")).eq("binding_status_", BindingStatus.已绑定).build();
        // A bound row for the same car and driver stops append, so it never adds a second bound
        // row for that pair.
        DataValidateException.stopRun(String.format(Lang.as("司机 %s 已绑定车辆 %s"), driver.getString("name_"),
                car.getString("car_num_")), !query.open().eof());
        // The row is posted with current_binding_ false even when current use is asked for, so
        // that setCurrent does not find it among the current ones and end it.
        query.append().setValue("corp_no_", handle.getCorpNo()).setValue("car_no_", car.getString("car_no_"))
                .setValue("driver_no_", driver.getString("driver_no_"))
                .setValue("driver_user_code_", driver.getString("driver_user_code_"))
                .setValue("binding_status_", BindingStatus.已绑定).setValue("current_binding_", false)
                .setValue("binding_date_", headIn.hasValue("binding_date_") ? headIn.getDatetime("binding_date_") : new Datetime())
                .setValue("remark_", headIn.getString("remark_"));
        query.post();
        if (headIn.getBoolean("current_binding_"))
            setCurrent(handle, query);
        return query.setOk();
    }

    /** Changes the binding UID_: its status, whether it is in current use, its remark. */
    @Description("修改司机与车辆的绑定")
    @DataValidate(value = "UID_", name = "绑定记录", message = "%s 不能为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_binding_record");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", headIn.getInt("UID_")).build();
        DataValidateException.stopRun(Lang.as("未查询到该绑定记录"), query.open().eof());
        // Any status other than 已绑定 is stored as 未绑定.
        boolean bound = headIn.getEnum("binding_status_", BindingStatus.class) == BindingStatus.已绑定;
        // unbinding_date_ is stamped only when a bound row becomes unbound, and it is cleared
        // whenever the row is set bound. An unbound row left unbound keeps its date.
        if (query.getEnum("binding_status_", BindingStatus.class) == BindingStatus.已绑定 && !bound)
            query.setValue("unbinding_date_", new Datetime());
        else if (bound)
            query.setValue("unbinding_date_", null);
        query.setValue("binding_status_", bound ? BindingStatus.已绑定 : BindingStatus.未绑定).setValue("remark_", headIn.getString("remark_"));
        // Only a bound row can be current, so unbinding also clears current_binding_.
        boolean current = bound && headIn.getBoolean("current_binding_");
        if (!current)
            query.setValue("current_binding_", false);
        query.post();
        // setCurrent runs only when the row is not current yet, since for a current row its own
        // record would be among those it ends.
        if (current && !query.getBoolean("current_binding_"))
            setCurrent(handle, query);
        return query.setOk();
    }

    private static DataRow row(IHandle handle, String table, String field, DataRow headIn, String message)
            throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq(field, headIn.getString(field)).build();
        // An empty lookup field also stops the call. For example, append with neither car_no_ nor
        // car_num_ looks up an empty car_num_ and fails with the car message.
        DataValidateException.stopRun(message, !headIn.hasValue(field) || query.openReadonly().eof());
        // When more than one row matches, the first is returned.
        return query.current();
    }

    /** Makes the binding the current one of its car and its driver, ending their other current bindings. */
    private static void setCurrent(IHandle handle, MysqlQuery binding) {
        MysqlQuery others = new MysqlQuery(handle);
        others.add("select * from %s", "p_driver_binding_record");
        // The match is on the car or on the driver, so binding driver A to car X ends both X's
        // current driver and A's current car.
        SqlWhere where = others.addWhere().eq("corp_no_", handle.getCorpNo()).eq("current_binding_", true);
        where.AND().eq("car_no_", binding.getString("car_no_")).or().eq("driver_no_", binding.getString("driver_no_"));
        where.build();
        others.open();
        while (others.fetch()) {
            // Ended rows are not only made non-current but also set to 未绑定, with the current time
            // as their unbinding date.
            others.setValue("current_binding_", false).setValue("binding_status_", BindingStatus.未绑定)
                    .setValue("unbinding_date_", new Datetime());
            others.post();
        }
        // The binding is marked current only after the others are ended, and it is posted a second
        // time.
        binding.setValue("current_binding_", true);
        binding.post();
    }
}

/*
 * Moves a driver's staff record to the fleet of a car. The staff row is matched to the driver info
 * on corp, mobile and name, and its department code is set to the car's fleet number.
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
 * A driver's staff record (p_hr: the employee of the same name and mobile) follows the fleet of the car the driver is
 * bound to.
 */
@Component
public class SvrDriverCarBinding implements IService {

    @Description("司机的员工资料随绑定车辆的车队变更")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet updateStaffBind(IHandle handle, DataRow headIn) {
        MysqlQuery staff = new MysqlQuery(handle);
        staff.add("select hr.*,c.fleet_num_ from %s hr", "p_hr");
        staff.add("inner join %s d on d.corp_no_=hr.CorpNo_ and d.phone_num_=hr.Mobile_ and d.name_=hr.Name_", "p_driver_info");
        staff.add("inner join %s c on c.corp_no_=hr.CorpNo_", "p_car_registration");
        staff.addWhere().eq("hr.CorpNo_", handle.getCorpNo()).eq("d.driver_user_code_", headIn.getString("driver_user_code_"))
                .eq("c.car_num_", headIn.getString("car_num_")).build();
        staff.open();
        // Every joined row is written, so each matching staff record is moved. No match changes
        // nothing and returns an empty set.
        while (staff.fetch()) {
            staff.setValue("DeptCode_", staff.getString("fleet_num_"));
            staff.post();
        }
        return staff.setOk();
    }
}

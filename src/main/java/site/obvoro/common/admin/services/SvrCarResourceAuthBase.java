/*
 * Service for the vehicles each user may work with. batchSave creates or updates one
 * CarResourceAuthEntity per body row for the head's user_code_, all with the head's status_. list
 * returns a user's grants, narrowed to a single status when the head carries one.
 */
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CarResourceAuthEntity;
import site.obvoro.common.admin.entity.CarResourceAuthEntity.CarResourceStatus;

/**
 * The vehicles that each user of the corp may work with (CarResourceAuthEntity).
 */
@Component
public class SvrCarResourceAuthBase implements IService {

    @Description("批量保存用户的车辆授权")
    @DataValidate(value = "user_code_", name = "用户代码")
    public boolean batchSave(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("user_code_");
        // A single status applies to the whole batch; it is taken from the head, not from each
        // row.
        CarResourceStatus status = dataIn.head().getEnum("status_", CarResourceStatus.class);
        for (DataRow row : dataIn) {
            String carNum = row.getString("car_num_");
            // Opened by user code and car number: an existing grant gets the new status, and
            // otherwise one is inserted with both keys and the status.
            EntityOne.open(handle, CarResourceAuthEntity.class, userCode, carNum)
                    .update(item -> item.setStatus_(status))
                    .orElseInsert(item -> {
                        item.setUser_code_(userCode);
                        item.setCar_num_(carNum);
                        item.setStatus_(status);
                    });
        }
        // Returns true once every row has been handled.
        return true;
    }

    @Description("查询用户的车辆授权")
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet list(IHandle handle, DataRow headIn) {
        return EntityMany.open(handle, CarResourceAuthEntity.class, where -> {
            where.eq("user_code_", headIn.getString("user_code_"));
            // The status filter is added only when the head holds a value, and it is compared as
            // an int.
            if (headIn.hasValue("status_"))
                where.eq("status_", headIn.getInt("status_"));
        }).dataSet().setOk();
    }
}

/*
 * Service for the drivers each user may view. batchSave creates or updates a
 * DriverResourceAuthEntity for each body row inside one Transaction, taking user and status from
 * the head. search builds an equality filter from whichever of four head fields hold values, and
 * list returns exactly what search does.
 */
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity.DriverResourceStatus;

/**
 * 司机资源授权：用户可以查看的司机
 */
@Component
@Scope("prototype")
public class SvrDriverResourceAuth implements IService {

    /** Gives the user user_code_ of the head the status status_ on each driver (driver_no_, identity_card_) of the body. */
    @DataValidate(value = "user_code_", name = "用户代码", message = "%s 不能为空")
    @DataValidate(value = "status_", name = "授权状态", message = "%s 不能为空")
    @Description("批量保存司机资源授权")
    public DataSet batchSave(IHandle handle, DataSet dataIn) throws DataValidateException {
        String userCode = dataIn.head().getString("user_code_");
        DriverResourceStatus status = dataIn.head().getEnum("status_", DriverResourceStatus.class);
        // tx.commit is reached only after every row has passed, because an empty driver_no_ throws
        // before it.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String driverNo = row.getString("driver_no_");
                // Throws when the row's driver_no_ is empty, which stops the whole batch.
                DataValidateException.stopRun(Lang.as("司机编号不能为空"), driverNo.isEmpty());
                // Shared by update and insert so both set the status the same way. An absent
                // identity_card_ leaves the stored value unchanged on update and unset on insert.
                Consumer<DriverResourceAuthEntity> fill = item -> {
                    item.setStatus_(status);
                    if (row.hasValue("identity_card_"))
                        item.setIdentity_card_(row.getString("identity_card_"));
                };
                // The key is user code plus driver number: an existing grant is updated, otherwise
                // a new one is inserted with both keys before fill runs.
                EntityOne.open(handle, DriverResourceAuthEntity.class, userCode, driverNo).update(fill).orElseInsert(item -> {
                    item.setUser_code_(userCode);
                    item.setDriver_no_(driverNo);
                    fill.accept(item);
                });
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** The grants of the corp, filtered by the fields of the head that hold a value. */
    @Description("查询司机资源授权")
    public DataSet search(IHandle handle, DataRow headIn) {
        return EntityQuery.findDataSet(handle, DriverResourceAuthEntity.class, where -> {
            // Each field filters only when the head holds a value, so an empty head adds no
            // condition at all.
            for (String field : List.of("user_code_", "driver_no_", "identity_card_", "status_")) {
                if (headIn.hasValue(field))
                    where.eq(field, headIn.getValue(field));
            }
        }).setOk();
    }

    @Description("用户已授权的司机")
    public DataSet list(IHandle handle, DataRow headIn) {
        // Returns exactly what search returns for the same head.
        return search(handle, headIn);
    }
}

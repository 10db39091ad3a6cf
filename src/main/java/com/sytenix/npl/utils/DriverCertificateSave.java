package com.sytenix.npl.utils;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;
import com.sytenix.npl.services.SvrDriverDetalis;

import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.sign.FplServices;

/**
 * What the driver services leave to a plug-in: the fields of a licence page go into the driver's record
 * (SvrDriverInfoModify), and a driver whose name, identity card and driving licence now hold is certified; a driver
 * copied from the driver home gets its pictures too.
 */
@Component
public class DriverCertificateSave implements SvrDriverDetalis.Plugin_SvrDriverInfo {

    @Override
    public void SvrDriverInfo_saveDrivercertificateNew(IHandle handle, DataRow headIn, DataRow driverRow) {
        DataRow row = new DataRow().copyValues(headIn);
        // the pictures are saved already; their ids are no fields of the driver
        for (String field : headIn.fields().names()) {
            if (field.startsWith("object_id_") || field.startsWith("uid_"))
                row.delete(field);
        }
        row.setValue("driver_user_code_", driverRow.getString("driver_user_code_"));
        // the modify writes the payee choice whatever is sent, so the driver's own goes with it where the page has none
        if (!row.exists("enable_designated_"))
            row.setValue("enable_designated_", driverRow.getBoolean("enable_designated_"));
        FplServices.SvrDriverInfoBase.modify.callLocal(handle, row.toDataSet()).elseThrow();
        ServiceSign check = FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle,
                DataRow.of("driver_user_code_", driverRow.getString("driver_user_code_")));
        if (check.isOk() && check.dataOut().getBoolean("isAuth")
                && driverRow.getEnum("status_", DriverStatus.class) == DriverStatus.未认证) {
            FplServices.SvrDriverInfoBase.modify.callLocal(handle, DataRow.of("driver_user_code_",
                    driverRow.getString("driver_user_code_"), "status_", DriverStatus.已认证,
                    "enable_designated_", row.getBoolean("enable_designated_")).toDataSet()).elseThrow();
        }
    }

    @Override
    public void SvrDriverInfo_driverCopyCorporation(IHandle handle, DataSet query, boolean isAppend) {
        DataSet driver = FplServices.SvrDriverInfoBase.search.callLocal(handle,
                DataRow.of("phone_num_", query.getString("phone_num_"))).elseThrow();
        SyncUtils.supplementEnclosure(handle, "220701", query.getString("driver_no_"), handle.getCorpNo(),
                driver.getString("driver_no_"), QueueDriverSyncOrderCorpData.objTypeList);
    }

    /** The service has saved the licence fields itself; nothing is left to do. */
    @Override
    public void SvrDriverInfo_saveDrivercertificate(IHandle handle, DataRow headIn, DriverInfoEntity driverInfo) {
    }
}

package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

import site.obvoro.common.sign.FplServices;

/**
 * Codes of the corp's records that drivers and cars refer to, found by their names.
 */
public class CarConvertCodeUtil {

    /** The code of the fleet of that name, the fleet made when the corp has none of that name. */
    public static String getFleetNumCode(IHandle handle, String fleetName) throws ServiceExecuteException {
        DataSet dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName)).elseThrow();
        if (!dept.eof())
            return dept.getString("Code_");
        return FplServices.SvrDeptBase.append
                .callLocal(handle, DataRow.of("Name_", fleetName, "Depute_", false, "fleet_", true)).elseThrow()
                .getString("Code_");
    }
}

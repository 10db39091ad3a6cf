/*
 * Answers whether a driver's papers are complete and in date. The answer is a one-row DataSet
 * holding isAuth, or an error DataSet when the driver is not found.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils.ExpirationEnum;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 证件有效性检查
 */
@Component
@Scope("prototype")
public class SvrLicenseValidityCheck implements IService {

    /**
     * isAuth: the driver driver_user_code_ of the handle's corp holds a name, an identity card and a
     * driving licence of the same number, and neither card is past its end date or lacks it.
     */
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    @Description("检查司机证件是否齐全有效")
    public DataSet enclosureValidity(IHandle handle, DataRow headIn) {
        // The only condition given is the driver code; the first matching row is the one judged.
        DataSet driver = EntityQuery.findDataSet(handle, DriverInfoEntity.class,
                where -> where.eq("driver_user_code_", headIn.getString("driver_user_code_")));
        // A missing driver is returned as an error result and is not thrown.
        if (driver.eof())
            return new DataSet().setError().setMessage(String.format(Lang.as("司机 %s 不存在"), headIn.getString("driver_user_code_")));
        DataRow row = driver.current();
        // The terms short-circuit: the expiry checks run only when the name and identity card are
        // present and patente_no_ equals the identity card.
        boolean isAuth = !Utils.isEmpty(row.getString("name_")) && !Utils.isEmpty(row.getString("identity_card_"))
                && row.getString("identity_card_").equals(row.getString("patente_no_"))
                && valid(LicenseExpirationCheckUtils.checkIDCard(row))
                && valid(LicenseExpirationCheckUtils.checkDriverLicense(row));
        return new DataSet().append().setValue("isAuth", isAuth).setOk();
    }

    /**
     * Any state other than 已经过期 and 日期缺失 counts as valid.
     */
    private static boolean valid(ExpirationEnum state) {
        return state != ExpirationEnum.已经过期 && state != ExpirationEnum.日期缺失;
    }
}

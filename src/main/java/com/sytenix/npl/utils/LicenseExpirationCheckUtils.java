/*
 * Classifies the dates on driver and vehicle documents into ExpirationEnum states for five
 * document types. Each public check reads its own date field from a DataRow and returns 日期缺失 when
 * the field is empty. Otherwise it passes the date to doCheck, which compares it with today. The
 * one-argument overloads use a grace period of three months.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;

import org.springframework.context.annotation.Description;

/**
 * @fileName LicenseExpirationCheckUtils.java
 * @description: 司机车辆证件到期检查工具类
 **/
@Description("司机车辆证件到期检查工具类")
public class LicenseExpirationCheckUtils {

    public enum ExpirationEnum {
        尚未过期, 即将过期, 已经过期, 日期缺失
    }

    // 检查证件日期是否已经过期或即将过期
    private static ExpirationEnum doCheck(Datetime checkDate, int expireMonth) {
        // Both dates are cut to the start of the day, so the time of day never affects the result.
        Datetime now = new Datetime().toDayStart();
        checkDate = checkDate.toDayStart();
        // 超过证件日期 expireMonth 个月即视为已过期
        if (!now.before(checkDate.inc(Datetime.DateType.Month, expireMonth))) {
            return ExpirationEnum.已经过期;
        } else if (now.before(checkDate) && now.after(checkDate.inc(Datetime.DateType.Month, -1))) {
            return ExpirationEnum.即将过期;
        }
        // 未过期
        return ExpirationEnum.尚未过期;
    }

    //  行车证检查
    public static ExpirationEnum checkVehicleLicense(DataRow headIn) {
        return checkVehicleLicense(headIn, 3);
    }

    public static ExpirationEnum checkVehicleLicense(DataRow headIn, int expireMonth) {
        String checkDateStr = headIn.getString("mandatory_scrap_date_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        Datetime checkDate = new Datetime(checkDateStr);
        return doCheck(checkDate, expireMonth);
    }

    //  道路运输证检查
    public static ExpirationEnum checkTransportLicense(DataRow headIn) {
        return checkTransportLicense(headIn, 3);
    }

    public static ExpirationEnum checkTransportLicense(DataRow headIn, int expireMonth) {
        String certificateDate = headIn.getString("certificate_date_");
        int transLicYears = headIn.getInt("trans_lic_years_");
        // A validity of zero years counts as a missing date, the same as an empty certificate
        // date.
        if (Utils.isEmpty(certificateDate) || transLicYears == 0) {
            return ExpirationEnum.日期缺失;
        }
        // The expiry date is derived from the certificate date: for example, a 5-year licence
        // expires at its certificate date plus 5 years, and the grace period in doCheck is added
        // on top of that.
        Datetime checkDate = new Datetime(certificateDate).inc(Datetime.DateType.Year, transLicYears);
        return doCheck(checkDate, expireMonth);
    }

    // 身份证检查
    public static ExpirationEnum checkIDCard(DataRow headIn) {
        return checkIDCard(headIn, 3);
    }

    public static ExpirationEnum checkIDCard(DataRow headIn, int expireMonth) {
        String checkDateStr = headIn.getString("end_time_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        Datetime checkDate = new Datetime(checkDateStr);
        return doCheck(checkDate, expireMonth);
    }

    // 驾驶证检查
    public static ExpirationEnum checkDriverLicense(DataRow headIn) {
        return checkDriverLicense(headIn, 3);
    }

    public static ExpirationEnum checkDriverLicense(DataRow headIn, int expireMonth) {
        String checkDateStr = headIn.getString("license_end_time_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        Datetime checkDate = new Datetime(checkDateStr);
        return doCheck(checkDate, expireMonth);
    }

    // 从业资格证检查
    public static ExpirationEnum checkQualificationLicense(DataRow headIn) {
        return checkQualificationLicense(headIn, 3);
    }

    public static ExpirationEnum checkQualificationLicense(DataRow headIn, int expireMonth) {
        String checkDateStr = headIn.getString("qualification_end_date_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        Datetime checkDate = new Datetime(checkDateStr);
        return doCheck(checkDate, expireMonth);
    }

}

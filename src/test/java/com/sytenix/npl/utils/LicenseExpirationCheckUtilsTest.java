/*
 * Checks LicenseExpirationCheckUtils' expiry states for each kind of licence, using rows whose
 * dates are set relative to today. Each check reads its own date field. The tests expect 日期缺失 when
 * that field is absent, and for transport licences also when the years are zero.
 */
package com.sytenix.npl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils.ExpirationEnum;
import org.junit.jupiter.api.Test;

class LicenseExpirationCheckUtilsTest {

    private static String daysFromToday(int days) {
        return new Datetime().inc(DateType.Day, days).getDate();
    }

    @Test
    void vehicleLicenseStatesFollowTheGracePeriod() {
        // expired once the date plus the grace months has passed
        assertEquals(ExpirationEnum.已经过期, LicenseExpirationCheckUtils
                .checkVehicleLicense(DataRow.of("mandatory_scrap_date_", new Datetime().inc(DateType.Month, -3).getDate())));
        // within the grace period but past the date: neither expired nor about to expire
        assertEquals(ExpirationEnum.尚未过期, LicenseExpirationCheckUtils
                .checkVehicleLicense(DataRow.of("mandatory_scrap_date_", daysFromToday(-10))));
        // less than a month ahead
        assertEquals(ExpirationEnum.即将过期, LicenseExpirationCheckUtils
                .checkVehicleLicense(DataRow.of("mandatory_scrap_date_", daysFromToday(10))));
        // Ninety days ahead lies outside the one-month warning window, so the state is 尚未过期.
        assertEquals(ExpirationEnum.尚未过期, LicenseExpirationCheckUtils
                .checkVehicleLicense(DataRow.of("mandatory_scrap_date_", daysFromToday(90))));
        assertEquals(ExpirationEnum.日期缺失, LicenseExpirationCheckUtils.checkVehicleLicense(new DataRow()));
    }

    @Test
    void customGracePeriodOfZeroExpiresOnTheDay() {
        DataRow row = DataRow.of("license_end_time_", new Datetime().getDate() + " 18:30:00");
        // The second argument replaces the grace period. With 0 the licence counts as expired on
        // its end date; with 1 the same row stays unexpired.
        assertEquals(ExpirationEnum.已经过期, LicenseExpirationCheckUtils.checkDriverLicense(row, 0));
        assertEquals(ExpirationEnum.尚未过期, LicenseExpirationCheckUtils.checkDriverLicense(row, 1));
    }

    @Test
    void transportLicenseEndsYearsAfterItsCertificateDate() {
        // This is five years before today plus ten days. With five years of validity the licence
        // ends ten days from now, inside the warning window.
        String issued = new Datetime().inc(DateType.Year, -5).inc(DateType.Day, 10).getDate();
        assertEquals(ExpirationEnum.即将过期, LicenseExpirationCheckUtils
                .checkTransportLicense(DataRow.of("certificate_date_", issued, "trans_lic_years_", 5)));
        assertEquals(ExpirationEnum.日期缺失, LicenseExpirationCheckUtils
                .checkTransportLicense(DataRow.of("certificate_date_", issued, "trans_lic_years_", 0)));
        assertEquals(ExpirationEnum.日期缺失, LicenseExpirationCheckUtils
                .checkTransportLicense(DataRow.of("trans_lic_years_", 5)));
    }

    @Test
    void idCardAndQualificationUseTheirOwnFields() {
        assertEquals(ExpirationEnum.已经过期, LicenseExpirationCheckUtils
                .checkIDCard(DataRow.of("end_time_", "2000-01-01")));
        // The same end_time_ that expires the ID card gives 日期缺失 here, so the qualification check
        // takes its date from another field.
        assertEquals(ExpirationEnum.日期缺失, LicenseExpirationCheckUtils
                .checkQualificationLicense(DataRow.of("end_time_", "2000-01-01")));
    }
}

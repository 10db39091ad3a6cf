/*
 * Tests the licence validity check that decides whether a driver is certified. Each case inserts a
 * p_driver_info row with a chosen identity card, licence number and licence end date, then calls
 * enclosureValidity by user code and reads isAuth. cleanUp deletes every row whose user code
 * starts with RUN.
 */
package com.sytenix.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;
import site.obvoro.common.sign.FplServices;

/** The licence check that certifies a driver, through the sign its callers use. */
class SvrLicenseValidityCheckTest {
    /**
     * "T" plus up to nine clock digits. It prefixes both the driver number and the user code of
     * every row inserted here.
     */
    private static final String RUN = "T" + System.nanoTime() % 1_000_000_000L;
    private static IHandle handle;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    @AfterAll
    static void cleanUp() {
        MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("delete from p_driver_info where driver_user_code_ like ?")) {
                ps.setString(1, RUN + "%");
                return ps.executeUpdate();
            }
        });
    }

    /**
     * An empty "where 1=0" select gives the columns for inserting one driver. end_time_ is fixed
     * in 2090, so only the card, the licence number and the licence end date vary between cases.
     */
    private static ServiceSign check(String suffix, String card, String patenteNo, String licenceEnd) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", "p_driver_info");
        query.open();
        query.append().setValue("corp_no_", handle.getCorpNo()).setValue("driver_no_", RUN + suffix)
                .setValue("driver_user_code_", RUN + suffix).setValue("name_", "司机" + suffix).setValue("identity_card_", card)
                .setValue("patente_no_", patenteNo).setValue("end_time_", "2090-01-01").setValue("license_end_time_", licenceEnd);
        query.post();
        return FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, DataRow.of("driver_user_code_", RUN + suffix));
    }

    @Test
    void certifiesMatchingCardsInForceOnly() {
        // The card and the licence number match, and the licence ends in 2090, so the driver is
        // certified.
        assertTrue(check("1", "110101199001011234", "110101199001011234", "2090-01-01").dataOut().getBoolean("isAuth"));
        // The same match with a licence that ended in 2000 is not certified.
        assertFalse(check("2", "110101199001011235", "110101199001011235", "2000-01-01").dataOut().getBoolean("isAuth"));
        // An empty licence number is not certified, even with a licence still in force.
        assertFalse(check("3", "110101199001011236", "", "2090-01-01").dataOut().getBoolean("isAuth"));
        // No row was inserted for suffix "x", so the check answers a message naming the missing
        // driver.
        ServiceSign none = FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, DataRow.of("driver_user_code_", RUN + "x"));
        assertEquals(String.format("司机 %sx 不存在", RUN), none.message());
    }
}

/*
 * Tests the driver services that other servers call through /services, along with the driver pages
 * reached over HTTP: the pick lists for dispatching a cargo, the licence checks, copying a driver
 * from corp 220701, phone changes, syncing drivers to HR, authorised users and statistics. Drivers
 * are created through SvrCorpDriver.append with phone numbers built from PREFIX and a two-digit
 * suffix. Other fixtures (cargo orders, accessories, departments, statistics rows) are written
 * with plain SQL keyed by RUN. cleanUp deletes them by the same keys.
 */
package com.sytenix.npl.services;

import static com.sytenix.npl.forms.FrmCorpDriverTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;
import com.sytenix.npl.forms.FrmCorpDriverTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

/**
 * The driver services that no page reaches, called through /services as other servers call them, and the pages of
 * a driver's phone, the employees, the authorised users and the statistics.
 */
class SvrDriverDetalisTest {
    /**
     * Always eight digits. Adding 100000000 and dropping the leading 1 pads with zeros, so a
     * remainder of 4321 gives "00004321".
     */
    private static final String RUN = String.valueOf(System.nanoTime() % 100_000_000L + 100_000_000L).substring(1);
    /**
     * "135" plus six RUN digits makes nine. Each driver's two-digit suffix completes an
     * eleven-digit phone number.
     */
    private static final String PREFIX = "135" + RUN.substring(0, 6);

    /**
     * Wraps head in a request with an empty body and parses the JSON answer into a DataSet.
     */
    private static DataSet service(String sign, String head) throws Exception {
        return new DataSet().setJson(TestHost.service(sign, "{\"head\":" + head + ",\"body\":[]}").body());
    }

    /** A driver of the corp, through the add service; answers its number. */
    private static String driver(String name, String suffix, String more) throws Exception {
        // more is raw JSON spliced after the phone number, so it must be empty or begin with a
        // comma, as in ",\"type_\":0".
        DataSet out = service("SvrCorpDriver.append", "{\"name_\":\"" + name + "\",\"phone_num_\":\"" + PREFIX + suffix + "\"" + more + "}");
        assertTrue(out.isOk(), out.message());
        return out.getString("driver_no_");
    }

    @BeforeAll
    static void start() {
        TestHost.base();
    }

    @AfterAll
    static void cleanUp() {
        // Removes the cargo order and arrangements, the HR rows, the department and the picture
        // made by the tests. The p_driver_info rows of corp 222018 come from the statistics test's
        // direct insert.
        sql("delete from p_cargo_order where cargo_no_=?", "H" + RUN);
        sql("delete from p_arrange_car where cargo_no_=?", "H" + RUN);
        sql("delete from p_hr where Mobile_ like ?", PREFIX + "%");
        sql("delete from dept where Name_=?", "平台队" + RUN);
        sql("delete from p_accessory where corp_no_='220701' and path_=?", "220701/" + RUN + ".png");
        FrmCorpDriverTest.removeDrivers(PREFIX);
        sql("delete from p_driver_info where corp_no_='222018' and phone_num_ like ?", PREFIX + "%");
    }

    @Test
    void pickListsLeaveOutTheDriversSentForTheCargo() throws Exception {
        String sent = driver("派车甲", "01", ""), cancelled = driver("派车乙", "02", "");
        sql("insert into p_cargo_order (corp_no_, cargo_no_) values ('164003', ?)", "H" + RUN);
        // The first driver is arranged with status 1 and the second with status 2. The pick list
        // must leave out the first and still offer the second.
        sql("insert into p_arrange_car (corp_no_, cargo_no_, driver_no_, arrange_car_status_) values ('164003', ?, ?, 1), ('164003', ?, ?, 2)",
                "H" + RUN, sent, "H" + RUN, cancelled);
        DataSet pick = service("SvrDriverDetalis.getSendCarDriver", "{\"cargo_no_\":\"H" + RUN + "\",\"phone_num_\":\"" + PREFIX + "\"}");
        assertFalse(pick.locate("driver_no_", sent));
        assertTrue(pick.locate("driver_no_", cancelled));
        // Both drivers made above have names beginning with "派车", and the window search expects
        // exactly those two.
        assertEquals(2, service("SvrDriverDetalis.searchCaptainDriverWindow", "{\"name_\":\"派车\"}").size());
    }

    @Test
    void identityCheckAndNextMonthsExpiringLicences() throws Exception {
        // The licence ends 20 days from today, which puts it in the next month's expiry list for
        // licence type 2.
        String end = new Datetime().inc(Datetime.DateType.Day, 20).format("yyyy-MM-dd");
        String driverNo = driver("到期丙", "03", ",\"status_\":2,\"license_end_time_\":\"" + end + "\"");
        assertTrue(service("SvrDriverDetalis.checkIdCard", "{\"driver_no_\":\"" + driverNo + "\"}").getBoolean("check_status_"));
        DataSet expiring = service("SvrDriverDetalis.searchNextMonthExpiredDrivers", "{\"license_type_\":2,\"phone_num_\":\"" + PREFIX + "03\"}");
        assertEquals("驾驶证", expiring.getString("license_type_"), expiring.json());
        // Licence type 3 finds nothing for this driver, because only its driving licence has an
        // end date set.
        assertEquals(0, service("SvrDriverDetalis.searchNextMonthExpiredDrivers", "{\"license_type_\":3,\"phone_num_\":\"" + PREFIX + "03\"}").size());
    }

    @Test
    void copyFromTheDriverHomeBringsItsPictures() throws Exception {
        // saveNamePhone writes the driver into corp 220701, which is why its number is read back
        // from that corp.
        DataSet home = service("SvrDriverDetalis.saveNamePhone", "{\"name_\":\"平台丁\",\"phone_num_\":\"" + PREFIX + "04\"}");
        assertTrue(home.isOk(), home.message());
        String homeNo = sql("select driver_no_ from p_driver_info where corp_no_='220701' and phone_num_=?", PREFIX + "04");
        sql("insert into p_accessory (corp_no_, obj_code_, type_, obj_type_, path_, status_) values ('220701', ?, 0, 4, ?, 0)",
                homeNo, "220701/" + RUN + ".png");
        // A department in corp 220701 that the copy must match by name in the target corp.
        sql("insert into dept (CorpNo_, Code_, Name_) values ('220701', ?, ?)", "2207019" + RUN, "平台队" + RUN);
        sql("update p_driver_info set dept_code_=? where corp_no_='220701' and phone_num_=?", "2207019" + RUN, PREFIX + "04");
        // Any copy already in corp 164003 is removed, so driverCopyCorporation has to create one.
        sql("delete from p_driver_info where corp_no_='164003' and phone_num_=?", PREFIX + "04");
        DataSet copy = service("SvrDriverDetalis.driverCopyCorporation", "{\"phone_num_\":\"" + PREFIX + "04\"}");
        assertTrue(copy.isOk(), copy.message());
        String driverNo = sql("select driver_no_ from p_driver_info where corp_no_='164003' and phone_num_=?", PREFIX + "04");
        // The copy carries the picture's path unchanged into corp 164003.
        assertEquals("220701/" + RUN + ".png", sql("select path_ from p_accessory where corp_no_='164003' and obj_code_=?", driverNo));
        assertEquals("平台队" + RUN, sql("select d.Name_ from p_driver_info p join dept d on d.CorpNo_=p.corp_no_ and d.Code_=p.dept_code_"
                + " where p.corp_no_='164003' and p.driver_no_=?", driverNo), "the copy goes into the fleet of the same name");
    }

    @Test
    void phoneChangeRefusesANumberInUseAndChangesTheDriverEverywhere() throws Exception {
        driver("手机戊", "05", "");
        driver("手机己", "06", "");
        String user = sql("select driver_user_code_ from p_driver_info where phone_num_=?", PREFIX + "06");
        // Both the refused change and the accepted one post to this path, which names the driver
        // of suffix 06.
        String path = "/forms/FrmCorpDriver.updateDriverPhone?driverUserCode=" + user + "&phoneNum=" + PREFIX + "06";
        // The number of driver 05 is already taken, so the page answers with an error naming that
        // driver instead of redirecting.
        String refused = TestHost.post(path, Map.of("opera", "modify", "new_phone_num_", PREFIX + "05")).body();
        assertTrue(refused.contains(String.format("手机号 %s 已被司机 手机戊 使用，手机号不允许重复", PREFIX + "05")), refused);
        // A free number is accepted and answers a redirect. The change then shows in p_driver_info
        // and in the user's Mobile_.
        assertEquals(302, TestHost.post(path, Map.of("opera", "modify", "new_phone_num_", PREFIX + "16")).statusCode());
        assertEquals(user, sql("select driver_user_code_ from p_driver_info where corp_no_='164003' and phone_num_=?", PREFIX + "16"));
        assertEquals(PREFIX + "16", sql("select Mobile_ from userinfo where Code_=?", user));
        assertTrue(TestHost.get("/forms/FrmCorpDriver.modify?phoneNum=" + PREFIX + "16", TestHost.PC).body().contains("修改成功！"));
    }

    @Test
    void employeeDriversBecomeEmployees() throws Exception {
        driver("员工庚", "07", ",\"type_\":0");
        driver("员工辛", "08", ",\"type_\":0");
        driver("挂靠壬", "09", ",\"type_\":1");
        // Only the two type_ 0 drivers become HR records, so exactly two p_hr rows match PREFIX.
        assertEquals(302, TestHost.get("/forms/FrmCorpDriver.syncToHr", TestHost.PC).statusCode());
        assertEquals("2", sql("select count(*) from p_hr where Mobile_ like ?", PREFIX + "%"));
        String code = sql("select Code_ from p_hr where Mobile_=?", PREFIX + "07");
        // The driver row is linked to its HR record through hr_code_, and that record's position
        // is named "司机".
        assertEquals(code, sql("select hr_code_ from p_driver_info where phone_num_=?", PREFIX + "07"));
        assertEquals("司机", sql("select p.Name_ from p_hr h join p_hr_position p on p.CorpNo_=h.CorpNo_ and p.Code_=h.Position_ where h.Code_=?", code));
    }

    @Test
    void authorisedUsersAndStatistics() throws Exception {
        // Fourteen fixed digits plus four RUN digits make an 18-character card. For RUN "00004321"
        // the card ends in "4321".
        String card = "11010119900307" + RUN.substring(4);
        driver("授权癸", "10", ",\"identity_card_\":\"" + card + "\"");
        String users = TestHost.get("/forms/FrmCorpDriver.driverAuthList?identityCard=" + card + "&name=授权癸", TestHost.PC).body();
        assertTrue(users.contains("授权癸") && users.contains("管理员"), users);
        // One row of each type_ (1 and 0), both status_ 2, so attachment_num_ and own_num_ for
        // corp 222018 can each be checked to be at least one.
        sql("insert into p_driver_info (corp_no_, driver_no_, name_, phone_num_, type_, status_) values ('222018', ?, '统计', ?, 1, 2), ('222018', ?, '统计', ?, 0, 2)",
                "S1" + RUN, PREFIX + "11", "S2" + RUN, PREFIX + "12");
        DataSet stat = service("SvrDriverDetalis.statisticsDriver", "{}");
        assertTrue(stat.locate("corp_no_", "222018"));
        assertTrue(stat.getInt("attachment_num_") >= 1 && stat.getInt("own_num_") >= 1, stat.json());
        assertTrue(TestHost.get("/forms/FrmCorpDriver.statisticsDriver", TestHost.PC).body().contains("222018"));
    }
}

/*
 * Tests the driver append, modify and search services, called over HTTP as another server would
 * and locally as the driver pages do. Results are checked against p_driver_info, userinfo and the
 * driver resource grants. Phone numbers are PREFIX plus one digit, so cleanUp can find every row
 * through them.
 */
package com.sytenix.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;
import com.sytenix.npl.entity.DriverInfoEntity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.fpl.api.driver.ApiDriverAppend;

/** Drivers added, modified and searched as another server and the driver pages call them, against the real MariaDB. */
class SvrDriverInfoTest {
    /**
     * "139", six zero-padded clock digits and a "0" make ten digits. Each test adds one more digit
     * for an eleven-digit phone.
     */
    private static final String PREFIX = "139" + String.valueOf(System.nanoTime() % 1_000_000L + 1_000_000L).substring(1) + "0";
    private static final String PHONE = PREFIX + "0";
    private static IHandle handle;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    @AfterAll
    static void cleanUp() {
        MysqlServer.call(conn -> {
            // The grants and related rows are found through p_driver_info and userinfo. They must
            // be deleted before those rows, or the subqueries would find nothing.
            for (String sql : List.of("delete from driver_resource_auth where driver_no_ in (select driver_no_ from p_driver_info where phone_num_ like ?)",
                    "delete from p_driver_related where driver_user_code_ in (select Code_ from userinfo where Mobile_ like ?)",
                    "delete from userinfo where Mobile_ like ?", "delete from p_driver_info where phone_num_ like ?")) {
                try (var ps = conn.prepareStatement(sql)) {
                    ps.setString(1, PREFIX + "%");
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    private static DataSet service(String sign, String head, String body) throws Exception {
        String json = TestHost.service(sign, "{\"head\":" + head + ",\"body\":" + body + "}").body();
        return new DataSet().setJson(json);
    }

    /**
     * Loads the driver of the corp by phone number and answers its current row.
     */
    private static DataRow driver(String phone) {
        return EntityOne.open(handle, DriverInfoEntity.class, where -> where.eq("phone_num_", phone)).dataSet().current();
    }

    @Test
    void appendMakesUserGrantAndCertifiesValidLicences() throws Exception {
        // Ten fixed digits plus the eight digits after "139" make an 18-character card, used as
        // both the identity card and the licence number.
        String card = "1101011990" + PHONE.substring(3);
        // The phone is sent with a space after "139". The rows are then looked up by PHONE without
        // it, so the stored number has no space.
        DataSet out = service("SvrDriverInfoAppend", "{\"name_\":\"张三\",\"phone_num_\":\"" + PHONE.substring(0, 3) + " " + PHONE.substring(3)
                + "\",\"identity_card_\":\"" + card + "\",\"patente_no_\":\"" + card + "\",\"end_time_\":\"2090-01-01\",\"license_end_time_\":\"2090-01-01\"}", "[]");
        assertTrue(out.isOk(), out.message());
        DataRow row = driver(PHONE);
        // A matching card and licence with end dates in 2090 leave the driver at status 2.
        assertEquals("2", row.getString("status_"));
        assertEquals("220701", row.getString("driver_corp_no_"));
        String mobile = MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("select Mobile_ from userinfo where CorpNo_='220701' and Code_=?")) {
                ps.setString(1, row.getString("driver_user_code_"));
                var rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : "";
            }
        });
        assertEquals(PHONE, mobile);
        // Appending also grants the current user the driver, keyed by driver number and identity
        // card.
        DataSet grants = AdminServices.SvrDriverResourceAuth.list.callLocal(handle, DataRow.of("user_code_", handle.getUserCode(), "status_", 1)).dataOut();
        assertTrue(grants.locate("driver_no_;identity_card_", row.getString("driver_no_"), card));

        // as the driver page adds one: a row, no identity card, no licence dates
        String phone2 = PREFIX + "1";
        // The page's path sends only a name and a phone. The driver gets a generated card starting
        // "LS" and status 0.
        DataSet second = SpringBean.get(ApiDriverAppend.class).append(handle, DataRow.of("name_", "李四", "phone_num_", phone2));
        assertTrue(second.isOk(), second.message());
        assertTrue(driver(phone2).getString("identity_card_").startsWith("LS"));
        assertEquals("0", driver(phone2).getString("status_"));
    }

    @Test
    void appendRefusesAPhoneAlreadyThereAndEmptyNameOrPhone() throws Exception {
        String phone = PREFIX + "2";
        assertTrue(service("SvrDriverInfoAppend", "{\"name_\":\"王五\",\"phone_num_\":\"" + phone + "\"}", "[]").isOk());
        DataSet again = service("SvrDriverInfoAppend", "{\"name_\":\"赵六\",\"phone_num_\":\"" + phone + "\"}", "[]");
        // The second append reuses the phone and is refused with a message naming the corp and the
        // existing driver.
        assertEquals(String.format("保存失败,当前账套 %s 已存在联系方式为：%s 的司机 王五！", handle.getCorpNo(), phone), again.message());
        assertEquals("姓名不允许为空", service("SvrDriverInfoAppend", "{\"name_\":\"\",\"phone_num_\":\"13900000000\"}", "[]").message());
        assertEquals("手机号不允许为空", service("SvrDriverInfoAppend", "{\"name_\":\"钱七\"}", "[]").message());
    }

    @Test
    void modifyChangesTheDriverOfTheUserCode() throws Exception {
        String phone = PREFIX + "3";
        // The payee flag is set at append so the modify below can show that omitting it keeps it.
        String user = service("SvrDriverInfoAppend", "{\"name_\":\"孙八\",\"phone_num_\":\"" + phone + "\",\"enable_designated_\":true}", "[]").getString("driver_user_code_");
        DataSet dataIn = new DataSet();
        // The name is padded with spaces, and the stored name is expected trimmed.
        dataIn.append().setValue("driver_user_code_", user).setValue("name_", " 孙八八 ").setValue("remark_", "改过");
        assertTrue(FplServices.SvrDriverInfoBase.modify.callLocal(handle, dataIn).isOk());
        assertEquals("孙八八", driver(phone).getString("name_"));
        assertEquals("改过", driver(phone).getString("remark_"));
        assertTrue(driver(phone).getBoolean("enable_designated_"), "a modify that leaves out the payee flag keeps it");
        assertEquals(String.format("未查找到账套 %s 下 code为 nobody 的司机", handle.getCorpNo()),
                service("SvrDriverInfoModify", "{}", "[{\"driver_user_code_\":\"nobody\"}]").message());
    }

    @Test
    void searchByTextAndStatus() throws Exception {
        String phone = PREFIX + "4";
        assertTrue(service("SvrDriverInfoAppend", "{\"name_\":\"周九\",\"phone_num_\":\"" + phone + "\"}", "[]").isOk());
        // Searches by the phone digits after "139", which matches only this driver.
        DataSet found = service("SvrDriverInfoSearch", "{\"search_text_\":\"" + phone.substring(3) + "\"}", "[]");
        assertEquals(1, found.size(), found.message());
        assertEquals("周九", found.getString("name_"));
        // not_status_ "0" drops this driver, which shows it was stored with status 0.
        assertEquals(0, service("SvrDriverInfoSearch", "{\"search_text_\":\"" + phone.substring(3) + "\",\"not_status_\":\"0\"}", "[]").size());
    }
}

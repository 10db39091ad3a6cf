/*
 * Drives the driver list, add, detail and licence pages through the test host for corp 164003, and
 * provides helpers the other form tests share. The setup uploads a front and back identity picture
 * to the upload paths named on the add page, then adds one driver with their object ids; the tests
 * read that driver's number from a static field. sql runs a parameterised statement and answers a
 * single value, page and service call the host, and upload posts a fixed picture. removeDrivers
 * clears a phone prefix across the driver tables, and the cleanup calls it together with the car
 * row made here.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import com.sytenix.npl.services.SvrDriverDetalis;
import redis.clients.jedis.Jedis;
import site.obvoro.common.car.entity.enums.DriverStatus;

/**
 * FrmCorpDriver's list, add, details and licence pages through the host, the pictures uploaded and saved as the
 * pages' scripts do (FrmDriverEnclosure.ocrScan_new, then SvrCorpDriver.append or saveDrivercertificateNew).
 */
public class FrmCorpDriverTest {
    /**
     * Eight digits per run, the leading 1 cut from a number lifted into 100000000..199999999 so
     * the zeros stay.
     */
    static final String RUN = String.valueOf(System.nanoTime() % 100_000_000L + 100_000_000L).substring(1);
    /**
     * PHONE is "136" plus RUN, 11 digits; CARD is 14 fixed characters plus RUN's last four, 18 in
     * all.
     */
    static final String PHONE = "136" + RUN, CARD = "11010119900307" + RUN.substring(4);
    /**
     * Seven fixed bytes uploaded as every picture, so a download can be compared byte for byte.
     */
    static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    /**
     * Set once by the setup and read by every test.
     */
    static String driverNo;

    /**
     * Binds values to ?s from 1; a statement not starting with lowercase "select" runs as an
     * update and answers its row count as text, and a query answers the first column of its first
     * row or null when there is none.
     */
    public static String sql(String sql, Object... values) {
        return MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++)
                    ps.setObject(i + 1, values[i]);
                if (!sql.startsWith("select"))
                    return String.valueOf(ps.executeUpdate());
                try (var rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    static String page(String path) throws Exception {
        return TestHost.get("/forms/" + path, TestHost.PC).body();
    }

    static DataSet service(String sign, String head) throws Exception {
        return new DataSet().setJson(TestHost.service(sign, "{\"head\":" + head + ",\"body\":[]}").body());
    }

    /** Uploads a picture to the upload address of the page's block of objType; answers its object id. */
    static String upload(String page, int objType) throws Exception {
        // The & after the number keeps objType=1 from matching a path with objType=10; with no
        // match the assertion prints the page.
        Matcher m = Pattern.compile("data-path='([^']*objType=" + objType + "&[^']*)'").matcher(page);
        assertTrue(m.find(), page);
        // The picture goes in a part named file1, and the answer's head carries the object id
        // later passed as object_id_N.
        String json = TestHost.upload("/forms/" + m.group(1), "file1", "p.png", PICTURE).body();
        return new DataSet().setJson(json).head().getString("object_id_");
    }

    /** Removes the drivers whose phone starts with prefix, with their users, pictures and records. */
    public static void removeDrivers(String prefix) {
        sql("delete from p_accessory where obj_code_ in (select driver_no_ from p_driver_info where phone_num_ like ?)", prefix + "%");
        // driver_resource_auth is keyed by driver number; the other five tables by driver user
        // code.
        for (String table : new String[] { "driver_resource_auth", "p_driver_related", "p_driver_type_change_record",
                "p_captain_driver_binding", "p_captain_driver_bind_history", "p_driver_binding_record" })
            sql("delete from " + table + " where " + (table.equals("driver_resource_auth") ? "driver_no_" : "driver_user_code_")
                    + " in (select " + (table.equals("driver_resource_auth") ? "driver_no_" : "driver_user_code_")
                    + " from p_driver_info where phone_num_ like ?)", prefix + "%");
        // The driver's user is found by its mobile, which holds the same phone.
        sql("delete from userinfo where Mobile_ like ?", prefix + "%");
        sql("delete from p_driver_info where phone_num_ like ?", prefix + "%");
    }

    @BeforeAll
    static void addDriverWithPictures() throws Exception {
        // The add page hands out the new driver's number before anything is saved.
        String add = page("FrmCorpDriver.append");
        // (?s) lets the match cross lines; without the field, replaceAll answers the whole page.
        driverNo = add.replaceAll("(?s).*name=\"driver_no_\" value=\"(\\d+)\".*", "$1");
        // objType 0 is the front picture block and 1 the back.
        String front = upload(add, 0), back = upload(add, 1);
        // object_id_0 and object_id_1 tie the two uploads to the driver being added.
        DataSet out = service("SvrCorpDriver.append", String.format("{\"driver_no_\":\"%s\",\"name_\":\"张三\",\"phone_num_\":"
                + "\"%s\",\"identity_card_\":\"%s\",\"end_time_\":\"2090-01-01\",\"type_\":\"1\",\"object_id_0\":\"%s\",\"object_id_1\":\"%s\"}",
                driverNo, PHONE, CARD, front, back));
        assertTrue(out.isOk(), out.message());
    }

    @AfterAll
    static void cleanUp() {
        sql("delete from p_car_registration where car_no_=?", "C" + RUN);
        // The first nine characters of PHONE as prefix, which also covers the 12-digit PHONE + "9"
        // tried in the append test.
        removeDrivers("136" + RUN.substring(0, 6));
    }

    @Test
    void appendKeepsThePicturesAndRefusesAPhoneAlreadyThereOrNoName() throws Exception {
        // The back picture still in use (status 0) is stored under the corp and the driver number.
        String path = sql("select path_ from p_accessory where obj_code_=? and obj_type_=1 and status_=0", driverNo);
        assertTrue(path.startsWith("164003/" + driverNo + "/"), path);
        assertArrayEquals(PICTURE, TestHost.getBytes("/forms/" + path).body());
        // Both pictures are kept with type 0.
        assertEquals("2", sql("select count(*) from p_accessory where obj_code_=? and type_=0", driverNo));
        assertEquals(String.format("手机号 %s ，在系统中已存在，不允许重复添加", PHONE),
                service("SvrCorpDriver.append", "{\"name_\":\"李四\",\"phone_num_\":\"" + PHONE + "\"}").message());
        // A fresh phone, so only the empty name can be the reason for refusal.
        assertEquals("姓名 不能为空", service("SvrCorpDriver.append", "{\"name_\":\"\",\"phone_num_\":\"136" + RUN + "9\"}").message());
    }

    @Test
    void listCountsTheDriversInUse() throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // The cached count of drivers is removed so the list computes it again from the table.
            redis.del(MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, "driverDataStat164003", 10));
        }
        // Drivers not stopped, using the enum's ordinal as stored in status_.
        String count = sql("select count(*) from p_driver_info where corp_no_='164003' and status_<>?", DriverStatus.已停用.ordinal());
        assertTrue(page("FrmCorpDriver").contains("司机数量(未停用)：<strong>" + count + "</strong>"), count);
    }

    @Test
    void listShowsTheDriverOnPcAndPhoneAndTheCaptainTheBinding() throws Exception {
        String pc = page("FrmCorpDriver?submit=search&tabs=&search_text_=" + PHONE);
        // The PC list is a table with the modify link and, on the default tab, no binding-status
        // column.
        assertTrue(pc.contains("<table") && pc.contains("FrmCorpDriver.modify?phoneNum=" + PHONE) && !pc.contains("绑定状态"), pc);
        String phone = TestHost.get("/forms/FrmCorpDriver?submit=search&tabs=&search_text_=" + PHONE, TestHost.PHONE).body();
        // The phone agent gets cards instead of a table.
        assertTrue(phone.contains("role=\"chunkBox\"") && phone.contains("张三") && !phone.contains("<table"), phone);
        // Opened as the captain's user code, tabs=3 shows the binding-status column with the
        // driver.
        String captain = FrmCaptainManageTest.as("16400302", () -> page("FrmCorpDriver?submit=search&tabs=3&search_text_=" + PHONE));
        assertTrue(captain.contains("绑定状态") && captain.contains("张三"), captain);
        // tabs=4 does not list this driver.
        assertFalse(page("FrmCorpDriver?submit=search&tabs=4&search_text_=" + PHONE).contains("张三"));
    }

    @Test
    void licencePageSavesFieldsAndPicturesShowsExpiryAndCertifies() throws Exception {
        // Fetched for the objType 2 upload path used further down.
        String licence = page("FrmCorpDriver.driverLicense?driverNo=" + driverNo + "&phoneNum=" + PHONE);
        String head = "{\"driver_no_\":\"%s\",\"patente_name_\":\"%s\",\"patente_no_\":\"%s\",\"license_end_time_\":\"%s\",\"object_id_2\":\"%s\"}";
        // A licence name other than the identity name is refused with a message naming both.
        DataSet out = service("SvrDriverDetalis.saveDrivercertificateNew", String.format(head, driverNo, "李四", CARD, "2020-06-01", ""));
        assertEquals(String.format("保存的驾驶证姓名 李四 与原司机身份证姓名 张三 不一致，请核对司机姓名并修改"), out.message());
        // With the matching name, a past expiry and a new picture the save passes.
        out = service("SvrDriverDetalis.saveDrivercertificateNew", String.format(head, driverNo, "张三", CARD, "2020-06-01", upload(licence, 2)));
        assertTrue(out.isOk(), out.message());
        String modify = page("FrmCorpDriver.modify?phoneNum=" + PHONE);
        assertTrue(modify.contains("驾驶证资料<span style='flex: none;padding-right: 0;color: red;margin-left: 6px'>已经过期"), modify);
        // A past licence expiry leaves status 0, and a future one sets it to 2.
        assertEquals("0", sql("select status_ from p_driver_info where driver_no_=?", driverNo));
        service("SvrDriverDetalis.saveDrivercertificateNew", String.format(head, driverNo, "张三", CARD, "2090-06-01", ""));
        assertEquals("2", sql("select status_ from p_driver_info where driver_no_=?", driverNo));
        assertTrue(page("FrmCorpDriver.driverLicense?driverNo=" + driverNo + "&phoneNum=" + PHONE).contains("value=\"2090-06-01\""));
        // the bank card of the payee page
        service("SvrDriverDetalis.saveDrivercertificateNew", "{\"driver_no_\":\"" + driverNo + "\",\"bank_card_\":\"6222021234567890128\"}");
        assertTrue(page("FrmCorpDriver.payeeDetail?driverNo=" + driverNo + "&phoneNum=" + PHONE).contains("6222021234567890128"));
        // Every licence page carries the batchSave( script that saves through the service.
        for (String licencePage : new String[] { "idLicense", "pqcLicense", "bankLicense", "designatedIDLicense", "designatedBankLicense" })
            assertTrue(page("FrmCorpDriver." + licencePage + "?driverNo=" + driverNo + "&phoneNum=" + PHONE).contains("batchSave("), licencePage);
    }

    /** As the licence page's script saves: a replaced picture sends only the new one's id, a deleted one its UID. */
    @Test
    void aReplacedPictureIsPutBackWhereNoneIsInUseAndADeletedOneStaysDeleted() throws Exception {
        // UID of the front picture in use before the replacement.
        String front = sql("select UID_ from p_accessory where obj_code_=? and obj_type_=0 and status_=0", driverNo);
        String save = "{\"driver_no_\":\"" + driverNo + "\",\"%s\":\"%s\"}";
        String newer = upload(page("FrmCorpDriver.idLicense?driverNo=" + driverNo + "&phoneNum=" + PHONE), 0);
        // Only the new picture's id is sent, which marks the old front as status 2.
        assertTrue(service("SvrDriverDetalis.saveDrivercertificateNew", String.format(save, "object_id_0", newer)).isOk());
        String uid = sql("select UID_ from p_accessory where obj_code_=? and obj_type_=0 and status_=0", driverNo);
        assertEquals("2", sql("select status_ from p_accessory where UID_=?", front));
        // Sending the new picture's UID deletes it.
        assertTrue(service("SvrDriverDetalis.saveDrivercertificateNew", String.format(save, "uid_0", uid)).isOk());
        // One query answers both: the old front back at 0 and the deleted one at 1.
        assertEquals("0 1", sql("select concat((select status_ from p_accessory where UID_=?), ' ', status_) from p_accessory where UID_=?", front, uid));
        assertFalse(page("FrmCorpDriver.idLicense?driverNo=" + driverNo + "&phoneNum=" + PHONE).contains("data-uid='" + uid + "'"));
    }

    @Test
    void boundCarsAndOtherInformation() throws Exception {
        // Binding rows are keyed by the driver's user code as well as its number.
        String user = sql("select driver_user_code_ from p_driver_info where driver_no_=?", driverNo);
        // The plate is a fixed prefix plus RUN without its first three digits, unique per run.
        sql("insert into p_car_registration (corp_no_, car_no_, car_num_) values ('164003', ?, ?)", "C" + RUN, "粤B" + RUN.substring(3));
        sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, binding_status_, current_binding_, binding_date_) "
                + "values ('164003', ?, ?, ?, 1, 1, now())", "C" + RUN, driverNo, user);
        assertTrue(page("FrmCorpDriver.bindCarList?driverUserCode=" + user + "&phoneNum=" + PHONE).contains("粤B" + RUN.substring(3)));
        assertTrue(page("FrmCorpDriver.modify?phoneNum=" + PHONE).contains("粤B" + RUN.substring(3)));
        // The lowest fleet code of the corp, whatever it is.
        String fleet = sql("select Code_ from dept where CorpNo_='164003' order by Code_ limit 1");
        var res = TestHost.post("/forms/FrmCorpDriver.otherInformation?phoneNum=" + PHONE,
                Map.of("opera", "save", "dept_code_", fleet, "is_work_phone_", "true"));
        // A successful save redirects with 302; the body is printed if not.
        assertEquals(302, res.statusCode(), res.body());
        assertEquals(fleet, sql("select dept_code_ from p_driver_info where driver_no_=?", driverNo));
        // The posted "true" is stored as 1.
        assertEquals("1", sql("select is_work_phone_ from p_driver_info where driver_no_=?", driverNo));
    }
}

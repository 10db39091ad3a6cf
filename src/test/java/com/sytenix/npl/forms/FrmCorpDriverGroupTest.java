/*
 * Drives the driver pages and services through the test host over two corps whose group setting
 * points at 164003, with 164005 as the child. One setup adds the same driver, by name and phone,
 * in both corps and keeps its number in each and its user code in static fields that every test
 * reads. inChild switches a single request to the child corp, and service and page wrap the two
 * ways of calling the host. Each run uses a fresh phone prefix, and the cleanup removes every
 * driver under it together with the group setting, camera rows and import log.
 */
package com.sytenix.npl.forms;

import static com.sytenix.npl.forms.FrmCorpDriverTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import redis.clients.jedis.Jedis;

/**
 * The rest of FrmCorpDriver through the host, over a group of two corps (164003 heading 164005): driver types and
 * their records, the group check and its export, copying pictures to the order corp through the queue, captains,
 * missing pictures, the watermark camera, export and import.
 */
class FrmCorpDriverGroupTest {
    /**
     * Eight digits that differ per run: the remainder is lifted into 100000000..199999999 and the
     * leading 1 is cut, so a remainder of 42 gives "00000042" and short values keep their zeros.
     */
    private static final String RUN = String.valueOf(System.nanoTime() % 100_000_000L + 100_000_000L).substring(1);
    /**
     * PREFIX is "134" plus six digits of RUN, nine characters in all, and A adds "01" for an
     * 11-digit phone; the other phones here also start with PREFIX, so a single
     * removeDrivers(PREFIX) call clears them all.
     */
    private static final String PREFIX = "134" + RUN.substring(0, 6), A = PREFIX + "01";
    private static String user, groupNo, childNo;

    /**
     * Sets app.corpNo to 164005 only for the call and clears it in finally, so a failing assertion
     * inside does not leave later requests with the property set; it is cleared, not restored, so
     * any earlier value is lost.
     */
    static <T> T inChild(Callable<T> call) throws Exception {
        System.setProperty("app.corpNo", "164005");
        try {
            return call.call();
        } finally {
            System.clearProperty("app.corpNo");
        }
    }

    /**
     * Sends head inside a request with an empty body and reads the whole JSON answer into a
     * DataSet, whose isOk and message the tests check.
     */
    static DataSet service(String sign, String head) throws Exception {
        return new DataSet().setJson(TestHost.service(sign, "{\"head\":" + head + ",\"body\":[]}").body());
    }

    static String page(String path) throws Exception {
        return TestHost.get("/forms/" + path, TestHost.PC).body();
    }

    /** The driver named, added through the add service in the corp of the session; its number. */
    static String driver(String name, String phone, String more) throws Exception {
        // more is pasted raw into the JSON head, so it must be empty or begin with a comma, as in
        // ",\"type_\":1".
        DataSet out = service("SvrCorpDriver.append", "{\"name_\":\"" + name + "\",\"phone_num_\":\"" + phone + "\"" + more + "}");
        assertTrue(out.isOk(), out.message());
        return out.getString("driver_no_");
    }

    @BeforeAll
    static void groupWithADriverInBothCorps() throws Exception {
        TestHost.base();
        // Removing the rows first keeps a leftover from an aborted run from doubling the group
        // setting.
        sql("delete from corp_options where Code_='MyGroupCorpNo'");
        // Both corps name 164003 as their group, so 164003 heads the group and 164005 is its
        // child.
        sql("insert into corp_options (CorpNo_, Code_, Value_) values ('164003', 'MyGroupCorpNo', '164003'), ('164005', 'MyGroupCorpNo', '164003')");
        // The card number is the fixed first 14 characters plus the last four digits of RUN,
        // making 18.
        groupNo = driver("集团甲", A, ",\"identity_card_\":\"11010119900307" + RUN.substring(4) + "\",\"type_\":1");
        // Same name and phone in the child corp, so the group check has a pair to compare.
        childNo = inChild(() -> driver("集团甲", A, ",\"type_\":1"));
        // The user code is read from the head corp's row; sql answers the first column of the
        // first row only.
        user = sql("select driver_user_code_ from p_driver_info where corp_no_='164003' and phone_num_=?", A);
    }

    @AfterAll
    static void cleanUp() {
        sql("delete from corp_options where Code_='MyGroupCorpNo'");
        sql("delete from p_watermark_camera where driver_user_code_=?", user);
        sql("delete from p_import_log where file_name_=?", RUN + ".xls");
        FrmCorpDriverTest.removeDrivers(PREFIX);
    }

    @Test
    void typeChangesInTheChildCorpAndItsRecordIsEdited() throws Exception {
        // In the head corp the type page lists the child corp among the corps the driver belongs
        // to.
        assertTrue(page("FrmCorpDriver.modifyDriverType?driverUserCode=" + user + "&phoneNum=" + A).contains("示范分公司"));
        // Only the child corp's row is sent, with the type set from 1 to 0.
        String data = "{\"head\":{\"driver_user_code_\":\"" + user + "\"},\"body\":[{\"corp_no_\":\"164005\",\"type_\":\"0\"}]}";
        assertTrue(TestHost.post("/forms/FrmCorpDriver.saveData", Map.of("data", data)).body().contains("保存成功"));
        assertEquals("0", sql("select type_ from p_driver_info where corp_no_='164005' and phone_num_=?", A));
        // The old type 1 is kept in a closed change record, one whose end time is filled.
        assertEquals("1", sql("select type_ from p_driver_type_change_record where corp_no_='164005' and driver_user_code_=? and end_time_ is not null", user));
        // Opened in the child corp, the same page refuses with its not-a-business-centre message.
        String child = inChild(() -> page("FrmCorpDriver.modifyDriverType?driverUserCode=" + user + "&phoneNum=" + A));
        assertTrue(child.contains("当前帐套 164005 不是业务中心帐套"), child);
        // the group corp's own driver changes type on its identity card page
        assertTrue(service("SvrDriverDetalis.saveDrivercertificateNew", "{\"driver_no_\":\"" + groupNo + "\",\"type_\":\"2\"}").isOk());
        String list = page("FrmCorpDriver.driverTypeChangeRecord?submit=search&type_=2&phone_num_=" + A);
        assertTrue(list.contains("托管"), list);
        // (?s) lets . cross line breaks and the greedy lead takes the last UID_ link on the page;
        // with no link, replaceAll hands back the whole page and the later assertion fails.
        String uid = list.replaceAll("(?s).*driverTypeChangeRecordModify\\?UID_=(\\d+).*", "$1");
        // An empty end time is posted, leaving the record open.
        TestHost.post("/forms/FrmCorpDriver.driverTypeChangeRecordModify?UID_=" + uid,
                Map.of("opera", "save", "UID_", uid, "start_time_", "2026-01-02T08:00", "end_time_", ""));
        // The minute-precision input with its T separator comes back from the table with a space
        // and seconds.
        assertEquals("2026-01-02 08:00:00", sql("select start_time_ from p_driver_type_change_record where UID_=?", uid));
    }

    @Test
    void groupCheckShowsDifferencesAndAbsencesAndItsReportExports() throws Exception {
        // This driver exists only in the child corp, under PREFIX + "02", so it is absent from the
        // head corp.
        inChild(() -> driver("子公司乙", PREFIX + "02", ""));
        // tabs=0 lists drivers whose data differ between corps; each row's value joins corp and
        // user code with a backtick, and differing cells carry the redColor class.
        String diff = page("FrmCorpDriver.groupDriverCheck?submit=search&tabs=0&phone_num_=" + A);
        assertTrue(diff.contains("value=\"164005`" + user + "\"") && diff.contains("class='redColor'"), diff);
        // tabs=1 lists drivers missing from a corp, here the child-only one together with the
        // child corp's name.
        String absent = page("FrmCorpDriver.groupDriverCheck?submit=search&tabs=1&phone_num_=" + PREFIX + "02");
        assertTrue(absent.contains("子公司乙") && absent.contains("示范分公司"), absent);
        // The export takes no query, and its first data row is expected to be the driver of the
        // tabs=1 search just made, so these requests must keep this order.
        byte[] xls = TestHost.getBytes("/forms/FrmCorpDriver.exportReportExcel").body();
        // jxl's getCell takes column first, then row.
        var sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
        assertEquals("司机姓名", sheet.getCell(0, 0).getContents());
        assertEquals("子公司乙", sheet.getCell(0, 1).getContents());
    }

    @Test
    void syncToTheOrderCorpCopiesThePicturesThroughTheQueue() throws Exception {
        // Pictures of the group driver with status 0; obj_type_ and path_ are filled per call.
        String insert = "insert into p_accessory (corp_no_, obj_code_, type_, obj_type_, path_, status_) values ('164003', ?, 0, ?, ?, 0)";
        sql(insert, groupNo, 2, "164003/" + groupNo + "/a.png");
        // Items use the same corp`user form as the check page's row values.
        TestHost.post("/forms/FrmCorpDriver.syncToOrderCorp", Map.of("items", "164003`" + user));
        assertTrue(page("FrmCorpDriver.groupDriverCheck").contains("发送同步队列成功"));
        // The copy is made in the child corp for the child's driver number and keeps the group's
        // path.
        waitFor(childNo, "164003/" + groupNo + "/a.png");
        // a message pushed into the queue's list by hand is worked the same way
        sql(insert, groupNo, 4, "164003/" + groupNo + "/b.png");
        try (Jedis jedis = JedisFactory.getJedis()) {
            // A message with the same head and list layout, pushed straight onto the Redis list
            // the queue reads.
            jedis.rpush("QueueDriverSyncOrderCorp", "{\"head\":{\"corp_no_\":\"164003\",\"user_code_\":\"16400301\",\"data\":"
                    + "{\"list\":[{\"corp_no_\":\"164003\",\"driver_user_code_\":\"" + user + "\"}]}}}");
        }
        waitFor(childNo, "164003/" + groupNo + "/b.png");
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, while no row matches; sql answers null
     * on no row, and the final assertion requires the copy to be in 164005.
     */
    private static void waitFor(String driverNo, String path) throws InterruptedException {
        String sql = "select corp_no_ from p_accessory where obj_code_=? and path_=?";
        for (int i = 0; i < 100 && sql(sql, driverNo, path) == null; i++)
            Thread.sleep(100);
        assertEquals("164005", sql(sql, driverNo, path));
    }

    @Test
    void captainIsBoundAndUnboundWithItsHistory() throws Exception {
        // The URL ends in bindingStatus= so that appending 1 binds the captain 16400302 and 0
        // unbinds.
        String bind = "FrmCorpDriver.bindCaptainMiddle?driverUserCode=" + user + "&driverNo=" + groupNo + "&phoneNum=" + A
                + "&captainUserCode=16400302&bindingStatus=";
        // The captain must be offered on the add page before binding.
        assertTrue(page("FrmCorpDriver.addBindCaptain?phoneNum=" + A).contains("张队长"));
        page(bind + "1");
        String other = page("FrmCorpDriver.otherInformation?phoneNum=" + A);
        assertTrue(other.contains("绑定成功") && other.contains("张队长"), other);
        page(bind + "0");
        assertTrue(page("FrmCorpDriver.otherInformation?phoneNum=" + A).contains("解绑成功"));
        String history = page("FrmCorpDriver.captainBindHistory?phoneNum=" + A);
        // The history keeps both the manual bind and the manual unbind as separate entries.
        assertTrue(history.contains("客服手动绑定") && history.contains("客服手动解绑"), history);
    }

    @Test
    void driversMissingPicturesAndTheWatermarkCamerasPictures() throws Exception {
        String missing = page("FrmCorpDriver.missAttachmentDriver?submit=search&phone_num_=" + A);
        // The group driver is listed with a link to its licence page.
        assertTrue(missing.contains("FrmCorpDriver.driverLicense?driverNo=" + groupNo), missing);
        sql("insert into p_watermark_camera (driver_user_code_, src_, category_, remark_, user_name_, info_, create_time_) "
                + "values (?, 'a.png', 1, '装货', '集团甲', '{\"address_\":\"东港仓库\"}', now())", user);
        String camera = page("FrmCorpDriver.watermarkCamera?driverNo=" + groupNo);
        assertTrue(camera.contains("东港仓库") && camera.contains("装货"), camera);
    }

    @Test
    void exportAndImportWithABadRow() throws Exception {
        String list = page("FrmCorpDriver?submit=search&tabs=&search_text_=" + A);
        // Takes the export link from the list's href and turns the HTML &amp; back into &.
        String link = list.replaceAll("(?s).*href=\"(FrmCorpDriver.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        var exported = Workbook.getWorkbook(new ByteArrayInputStream(TestHost.getBytes("/forms/" + link).body())).getSheet(0);
        assertEquals("司机姓名", exported.getCell(0, 0).getContents());
        assertEquals("集团甲", exported.getCell(0, 1).getContents());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("s", 0);
        // identity card numbers known to be valid, but the third, whose check digit should be 7
        String[][] rows = { { "司机姓名", "联系电话", "身份证号" }, { "导入一", PREFIX + "11", "110101198001010010" },
                { "导入二", PREFIX + "12", "110101198001010029" }, { "导入三", PREFIX + "13", "110101198001010031" },
                { "导入四", PREFIX + "14", "110101198001010045" }, { "导入五", PREFIX + "15", "110101198001010053" } };
        for (int row = 0; row < rows.length; row++)
            for (int col = 0; col < 3; col++)
                sheet.addCell(new Label(col, row, rows[row][col]));
        // write must come before close, or out stays without the workbook.
        book.write();
        book.close();
        // The file name carries RUN so the cleanup can find this import's log row.
        String result = TestHost.upload("/forms/FrmCorpDriver.importExcel", "file", RUN + ".xls", out.toByteArray()).body();
        assertTrue(result.contains("导入 5 行，成功 4 行，失败 1 行") && result.contains("校验位不正确"), result);
        // The pattern PREFIX + "1%" matches the imported phones but not A, which is PREFIX + "01",
        // so only the four good rows count.
        assertEquals("4", sql("select count(*) from p_driver_info where corp_no_='164003' and phone_num_ like ?", PREFIX + "1%"));
        assertEquals("5", sql("select import_total_ from p_import_log where file_name_=?", RUN + ".xls"));
    }
}

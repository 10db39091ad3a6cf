/*
 * Tests FrmPCarRegistration's binding, missing-attachment and import/export pages over HTTP
 * through TestHost. It borrows RUN, page, encode, service, insertCar and cleanUp from
 * FrmPCarRegistrationTest and sql from FrmCaptainManageTest, so its rows share RUN as their suffix
 * with that class's rows. addVehiclesAndDrivers inserts one truck head, two trailers and four
 * drivers of corp 164003 before any test runs. cleanUp removes them together with the binding
 * records, categories and import logs that the tests create. The import test depends on the phone
 * numbers given to drivers D3 and D4, and the head-binding test moves the head between the two
 * trailers.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * FrmPCarRegistration's binding pages (a truck head and its trailers, a car and its drivers), the vehicles missing
 * attachments, and the vehicles exported and imported in both forms, through the host.
 */
class FrmPCarRegistrationBindingTest {
    /**
     * The shared suffix lets the LIKE deletes of both classes find the rows created here.
     */
    static final String RUN = FrmPCarRegistrationTest.RUN;
    /**
     * The trailers drop RUN's first digit and add "1挂" or "2挂". With RUN "04217" the plates are
     * 闽N04217, 闽N42171挂 and 闽N42172挂. The trailer plates do not end with RUN, so cleanUp deletes
     * them by name.
     */
    static final String HEAD = "闽N" + RUN, TRAILER = "闽N" + RUN.substring(1) + "1挂", OTHER = "闽N" + RUN.substring(1) + "2挂";
    /**
     * Repeats how insertCar builds car_no_: the corp number plus the plate without its first
     * character, for example 164003N04217.
     */
    static final String HEAD_NO = "164003" + HEAD.substring(1);

    static String sql(String sql, Object... values) {
        return FrmCaptainManageTest.sql(sql, values);
    }

    static String page(String path) throws Exception {
        return FrmPCarRegistrationTest.page(path);
    }

    /**
     * Adds an active driver whose user code is "U" plus the number and whose phone is "135" plus
     * the number without its first character. For "D304217" that phone is 135304217, which is the
     * same as the import row's "1353" + RUN, and that match is what binds the imported vehicle to
     * the driver.
     */
    static void driver(String no, String name) {
        sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_) values"
                + " ('164003', ?, ?, ?, ?, 2)", no, "U" + no, name, "135" + no.substring(1));
    }

    /** An .xls of the titles given and a row each. */
    static byte[] xls(String[]... rows) throws Exception {
        // jxl writes only when write is called, and the bytes are complete only after close. The
        // first array becomes row 0, so callers pass the titles first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("车辆", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    @BeforeAll
    static void addVehiclesAndDrivers() {
        FrmPCarRegistrationTest.insertCar("164003", HEAD, 0);
        FrmPCarRegistrationTest.insertCar("164003", TRAILER, 1);
        FrmPCarRegistrationTest.insertCar("164003", OTHER, 1);
        driver("D1" + RUN, "司机甲" + RUN);
        driver("D2" + RUN, "司机乙" + RUN);
        driver("D3" + RUN, "司机丙" + RUN);
        driver("D4" + RUN, "司机丁" + RUN);
    }

    @AfterAll
    static void cleanUp() {
        // The other class's cleanUp deletes cars whose plate ends with RUN, so the head is gone
        // after this call but the trailers are not.
        FrmPCarRegistrationTest.cleanUp();
        sql("delete from p_car_registration where car_num_ in (?, ?)", TRAILER, OTHER);
        sql("delete from category where name_ like ?", "%" + RUN);
        // The table names come from a fixed list. Only the value is bound.
        for (String table : new String[] { "p_car_binding", "p_trailer_binding_record" })
            sql("delete from " + table + " where car_num_ like ?", "%" + RUN);
        // In LIKE the underscore matches any one character, so "D_" + RUN covers all four drivers,
        // D1 to D4.
        sql("delete from p_driver_binding_record where driver_no_ like ?", "D_" + RUN);
        sql("delete from p_driver_info where driver_no_ like ?", "D_" + RUN);
        // Both forms of import log the uploaded file name, and every name used here contains RUN.
        sql("delete from p_import_log where file_name_ like ?", "%" + RUN + "%");
        sql("delete from import_file where file_name_ like ?", "%" + RUN + "%");
    }

    @Test
    void aTruckHeadIsBoundToATrailerChangedUnboundAndItsHistoryKept() throws Exception {
        // A successful bind answers with a redirect to the head's binding list.
        assertEquals(302, TestHost.get("/forms/FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=" + FrmPCarRegistrationTest.encode(HEAD)
                + "&bindingNum=" + FrmPCarRegistrationTest.encode(TRAILER), TestHost.PC).statusCode());
        String list = page("FrmPCarRegistration.carHeadBodyBinding?carNum=" + FrmPCarRegistrationTest.encode(HEAD));
        assertTrue(list.contains("新增成功") && list.contains("<span>" + TRAILER + "</span>"), list);
        // The searchNew service reports the trailer as the binding_num_ of the row it finds.
        assertEquals(TRAILER, FrmPCarRegistrationTest.service("SvrPCarRegistration.searchNew", "{\"search_text_\":\"" + TRAILER + "\"}")
                .getString("binding_num_"), "the head's trailer in the list");
        // a trailer bound to a trailer is refused; the trailer's page adds a head to it
        assertTrue(TestHost.get("/forms/FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=" + FrmPCarRegistrationTest.encode(OTHER)
                + "&bindingNum=" + FrmPCarRegistrationTest.encode(TRAILER), TestHost.PC).statusCode() == 302);
        assertTrue(page("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=" + FrmPCarRegistrationTest.encode(OTHER)).contains("不是货车头"));
        // the binding changed to the other trailer, then unbound
        String modify = "FrmPCarRegistration.carHeadBodyBindingModify?carNum=" + FrmPCarRegistrationTest.encode(HEAD) + "&bindingNum=";
        // Scrapes the car_num_ field from the modify page so that the post sends it back
        // unchanged. If the pattern is absent, replaceAll leaves the whole page.
        String plate = page(modify + FrmPCarRegistrationTest.encode(TRAILER)).replaceAll("(?s).*name=\"car_num_\" value=\"([^\"]*)\".*", "$1");
        // Names OTHER as the new trailer, with a remark and current_binding_ on, which moves the
        // head's binding from TRAILER to OTHER.
        TestHost.post("/forms/" + modify + FrmPCarRegistrationTest.encode(TRAILER), Map.of("opera", "modify", "car_num_", plate, "binding_no_", "x",
                "binding_no__name", OTHER, "remark_", "换挂", "current_binding_", "on"));
        assertTrue(page(modify + FrmPCarRegistrationTest.encode(OTHER)).contains("修改成功"));
        assertTrue(page("FrmPCarRegistration.carHeadBodyBindingModify?carNum=" + FrmPCarRegistrationTest.encode(OTHER) + "&bindingNum="
                + FrmPCarRegistrationTest.encode(HEAD)).contains("<option value=\"1\" selected>挂车厢"), "the trailer's structure");
        assertEquals("1 换挂", sql("select concat(current_binding_, ' ', remark_) from p_car_binding where binding_num_=?", OTHER));
        // With currentBinding=true the update turns current_binding_ to 0, which unbinds the head
        // from OTHER.
        TestHost.get("/forms/FrmPCarRegistration.carHeadBodyBindingUpdate?carNum=" + FrmPCarRegistrationTest.encode(HEAD) + "&bindingNum="
                + FrmPCarRegistrationTest.encode(OTHER) + "&currentBinding=true", TestHost.PC);
        assertEquals("0", sql("select current_binding_ from p_car_binding where binding_num_=?", OTHER));
        String history = page("FrmPCarRegistration.carHeadBodyBindingHistory?carNum=" + FrmPCarRegistrationTest.encode(HEAD));
        // Splitting on the cell marker gives one more piece than there are cells, so 4 here means
        // four trailer rows in the history after the bind, the change and the unbind.
        assertEquals(4, history.split("<td role=\"trailer_num_\">").length - 1, history);
        assertTrue(history.contains(OTHER) && history.contains("解绑"), history);
    }

    @Test
    void aDriverIsBoundToACarReplacedEditedAndTheHistoryDatesChanged() throws Exception {
        String append = "/forms/FrmPCarRegistration.carDriverBindingAppend?carNo=" + HEAD_NO;
        Map<String, String> first = Map.of("opera", "append", "car_num_", HEAD, "driver_no_", "D1" + RUN, "current_binding_", "on");
        String added = TestHost.post(append, first).body();
        assertTrue(added.contains("新增成功"), added);
        assertTrue(TestHost.post(append, first).body().contains("司机 司机甲" + RUN + " 已绑定车辆 " + HEAD));
        // Binding D2 as current leaves D1's record with both binding_status_ and current_binding_
        // at 0.
        TestHost.post(append, Map.of("opera", "append", "car_num_", HEAD, "driver_no_", "D2" + RUN, "current_binding_", "on"));
        assertEquals("0 0", sql("select concat(binding_status_, ' ', current_binding_) from p_driver_binding_record where driver_no_=?",
                "D1" + RUN), "the car's driver before is unbound");
        assertTrue(page("FrmPCarRegistration.carDriverBinding?carNo=" + HEAD_NO).contains("司机乙" + RUN));
        TestHost.post("/forms/FrmPCarRegistration.carDriverBindingModify?carNo=" + HEAD_NO + "&carNum=" + FrmPCarRegistrationTest.encode(HEAD)
                + "&driverNo=D2" + RUN, Map.of("opera", "modify", "binding_status_", "1", "current_binding_", "on", "remark_", "夜班"));
        assertEquals("1 夜班", sql("select concat(current_binding_, ' ', remark_) from p_driver_binding_record where driver_no_=?", "D2" + RUN));
        // the first driver comes back: the binding before ends when the new one begins
        TestHost.post(append, first);
        String history = page("FrmPCarRegistration.carDriverBindingHistory?car_no_=" + HEAD_NO);
        assertTrue(history.contains("司机甲" + RUN) && history.contains("司机乙" + RUN), history);
        String uid = sql("select max(UID_) from p_driver_binding_record where driver_no_=?", "D1" + RUN);
        String detail = "/forms/FrmPCarRegistration.carDriverBindingRecordDetail?carNo=" + HEAD_NO + "&driverNo=D1" + RUN + "&UID_=" + uid;
        assertTrue(TestHost.get(detail, TestHost.PC).body().contains("value=\"" + HEAD + "\""));
        TestHost.post(detail, Map.of("opera", "save", "UID_", uid, "binding_date_", "2030-01-02 08:00:00", "changeBeforeAndAfterOne", "on"));
        assertEquals("2030-01-02 08:00:00", sql("select unbinding_date_ from p_driver_binding_record where driver_no_=? and UID_<>?", "D1" + RUN, uid));
        // An unbinding date before the binding date is refused, and the page shows the message.
        assertTrue(TestHost.post(detail, Map.of("opera", "save", "UID_", uid, "binding_date_", "2030-01-02 08:00:00", "unbinding_date_",
                "2029-01-01 00:00:00")).body().contains("解绑时间不能早于绑定时间"));
        assertTrue(page("FrmCorpDriver.bindCarList?driverUserCode=UD1" + RUN).contains(HEAD), "the driver's page lists the car");
        // the car's driver has no phone number
        sql("update p_driver_info set phone_num_='' where driver_no_=?", "D1" + RUN);
        var cars = FrmPCarRegistrationTest.service("SvrPCarRegistration.getCarsByDeptCode", "{\"car_num_\":\"" + HEAD + "\"}");
        assertEquals("司机甲" + RUN, cars.getString("driver_name_"), cars.json());
    }

    @Test
    void vehiclesMissingAttachmentsAreListed() throws Exception {
        // The head was inserted without attachments, so it appears in the list with a link to its
        // driving licence page.
        String miss = page("FrmPCarRegistration.missAttachmentCar?submit=search&searchText=" + RUN);
        assertTrue(miss.contains(HEAD) && miss.contains("FrmPCarRegistration.driveLicense?carNum=" + FrmPCarRegistrationTest.encode(HEAD)), miss);
    }

    @Test
    void vehiclesAreExportedAndImportedInBothForms() throws Exception {
        String list = page("FrmPCarRegistration?submit=search&search_text_=" + RUN);
        // Takes the export link from the list page and undoes the &amp; escaping before fetching
        // the file.
        String export = list.replaceAll("(?s).*href=\"(FrmPCarRegistration.export\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        byte[] file = TestHost.getBytes("/forms/" + export).body();
        assertTrue(Workbook.getWorkbook(new ByteArrayInputStream(file)).getSheet(0).findCell(HEAD) != null);
        // the first form: all the rows of the file are added, or none; a known driver's phone binds the driver
        String[] titles = { "车队名称", "车牌号", "车辆类型", "车辆结构", "车辆能源类型", "经营类型", "联系电话" };
        // The row for 闽P has the phone of D3 and the row for 闽Q the phone of D4. 闽T has no phone,
        // and 闽U gives no structure.
        byte[] good = xls(titles, new String[] { "导入车队" + RUN, "闽P" + RUN, "导入车型" + RUN, "货车头", "柴油", "自有", "1353" + RUN },
                new String[] { "导入车队" + RUN, "闽Q" + RUN, "", "挂车厢", "", "挂靠", "1354" + RUN },
                new String[] { "导入车队" + RUN, "闽T" + RUN, "", "挂车厢", "", "挂靠", "" },
                new String[] { "导入车队" + RUN, "闽U" + RUN, "", "", "", "挂靠", "" });
        String body = TestHost.upload("/forms/FrmPCarRegistration.importExcel?importFile=true", "file1", "车辆" + RUN + ".xls", good).body();
        assertTrue(body.contains("<p>导入成功</p>") && !body.contains("导入失败"), body);
        assertEquals("0", sql("select vehicle_fabric_ from p_car_registration where car_num_=?", "闽U" + RUN), "a truck head when not given");
        // Ordered by plate, 闽P, 闽Q and 闽T give "0 1 1": the head structure stored as 0 and the
        // trailer structure as 1.
        assertEquals("0 1 1", sql("select group_concat(vehicle_fabric_ order by car_num_ separator ' ') from p_car_registration where car_num_ in (?, ?, ?)",
                "闽P" + RUN, "闽Q" + RUN, "闽T" + RUN));
        assertEquals("闽P" + RUN + " D3" + RUN + ",闽Q" + RUN + " D4" + RUN, sql("select group_concat(c.car_num_, ' ', b.driver_no_ order by c.car_num_)"
                + " from p_driver_binding_record b inner join p_car_registration c on c.car_no_=b.car_no_ where b.driver_no_ in (?, ?) and b.current_binding_=1",
                "D3" + RUN, "D4" + RUN));
        // 闽R is new but 闽P already exists. The first form takes the whole file or nothing, so 闽R
        // is not added, and the failed-rows export lists it.
        byte[] bad = xls(titles, new String[] { "导入车队" + RUN, "闽R" + RUN, "", "货车头", "", "" },
                new String[] { "导入车队" + RUN, "闽P" + RUN, "", "货车头", "", "" });
        body = TestHost.upload("/forms/FrmPCarRegistration.importExcel?importFile=true", "file1", "bad" + RUN + ".xls", bad).body();
        assertTrue(body.contains("【闽P" + RUN + "】此车辆已在本企业中存在"), body);
        assertEquals(null, sql("select car_no_ from p_car_registration where car_num_=?", "闽R" + RUN));
        byte[] result = TestHost.getBytes("/forms/FrmPCarRegistration.resultExport?type=fail").body();
        assertTrue(Workbook.getWorkbook(new ByteArrayInputStream(result)).getSheet(0).findCell("闽R" + RUN) != null);
        // the second form: each row on its own, with its result
        byte[] rows = xls(new String[] { "车队名称*", "车牌号*", "车辆类型", "车辆结构", "车辆能源类型" },
                new String[] { "导入车队" + RUN, "闽S" + RUN, "冷藏车" + RUN, "普通车辆", "甲醇" + RUN },
                new String[] { "导入车队" + RUN, "闽P" + RUN, "", "货车头", "" });
        // The second form handles each row on its own. 闽S is added, 闽P fails, and the page reports
        // 2 rows with 1 success and 1 failure.
        body = TestHost.upload("/forms/FrmPCarRegistration.importExcel2", "file", "车辆2" + RUN + ".xls", rows).body();
        assertTrue(body.contains("导入 2 行，成功 1 行，失败 1 行") && body.contains("导入失败：【闽P" + RUN + "】此车辆已在本企业中存在"), body);
        // New type and energy names given in the sheet are stored as p_car_type and category rows,
        // and the vehicle refers to them by code.
        assertEquals("冷藏车" + RUN, sql("select t.name_ from p_car_registration c inner join p_car_type t on t.corp_no_=c.corp_no_"
                + " and t.code_=c.car_type_ where c.car_num_=?", "闽S" + RUN));
        assertEquals("甲醇" + RUN, sql("select g.name_ from p_car_registration c inner join category g on g.corp_no_=c.corp_no_"
                + " and g.code_=c.car_energy_type_ where c.car_num_=?", "闽S" + RUN));
        // Each upload of the second form writes one log row under the file's name.
        assertEquals("1", sql("select count(*) from p_import_log where file_name_=?", "车辆2" + RUN + ".xls"));
    }
}

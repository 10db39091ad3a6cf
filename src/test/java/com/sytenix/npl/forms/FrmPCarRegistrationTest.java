/*
 * Tests FrmPCarRegistration pages and SvrPCarRegistration services over HTTP through TestHost,
 * mostly as corp 164003. addVehicleWithPictures adds the PLATE vehicle through the add page's
 * uploads and the append2 service and keeps its car_no_ in carNo. Several tests read or change
 * that one vehicle: its pictures, licence fields, traffic-bureau flag, fleet and QR code. The
 * other tests insert their own plates with insertCar. group turns the corp group of 164003 and
 * 164005 on or off through corp_options, and each test that turns it on turns it off again in
 * finally. cleanUp deletes every row whose plate, name or data ends with or contains RUN.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataSet;

/**
 * FrmPCarRegistration as a person uses it through the host: the list, a vehicle added with its pictures, its licence
 * pages and acquisition information, the traffic bureau, statistics, the group check and sync, and the vehicle
 * services that other servers call.
 */
class FrmPCarRegistrationTest {
    /**
     * nanoTime modulo 100000 plus 100000 lies from 100000 to 199999 for a non-negative nanoTime.
     * Dropping the first character keeps five digits with any leading zeros: 4217 gives 104217 and
     * then "04217".
     */
    static final String RUN = String.valueOf(System.nanoTime() % 100_000L + 100_000L).substring(1);
    static final String PLATE = "闽J" + RUN;
    /**
     * Uploaded as each picture and compared byte for byte when read back.
     */
    static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
    /**
     * Set by addVehicleWithPictures from the add page and used by the tests that work on PLATE.
     */
    static String carNo;

    static String sql(String sql, Object... values) {
        return FrmCaptainManageTest.sql(sql, values);
    }

    static String page(String path) throws Exception {
        return TestHost.get("/forms/" + path, TestHost.PC).body();
    }

    /**
     * Wraps the head JSON in an envelope with an empty body and parses the reply into a DataSet.
     * The head argument must therefore be JSON object text.
     */
    static DataSet service(String sign, String head) throws Exception {
        return new DataSet().setJson(TestHost.service(sign, "{\"head\":" + head + ",\"body\":[]}").body());
    }

    /**
     * Plates hold non-ASCII characters, so they are UTF-8 form-encoded before going into a query
     * string.
     */
    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Uploads a picture to the upload address of the page's block of objType; answers its object id. */
    static String upload(String page, int objType) throws Exception {
        // The "&" after the number keeps objType=5 from matching a longer number that starts with
        // 5. The upload's reply head carries object_id_.
        Matcher m = Pattern.compile("data-path='([^']*objType=" + objType + "&[^']*)'").matcher(page);
        assertTrue(m.find(), page);
        return new DataSet().setJson(TestHost.upload("/forms/" + m.group(1), "file1", "p.png", PICTURE).body()).head()
                .getString("object_id_");
    }

    /** A vehicle of corpNo written straight into its table, as another corp or module would have it. */
    static void insertCar(String corpNo, String carNum, int fabric) {
        // car_no_ is the corp number plus the plate without its first character, so "闽V04217" in
        // 164003 becomes 164003V04217. The fabric is stored as vehicle_fabric_ just as given.
        sql("insert into p_car_registration (corp_no_, car_no_, car_num_, status_, affiliated_type_, vehicle_fabric_, plate_name_,"
                + " create_user_) values (?, ?, ?, 2, 1, ?, '车主', '16400301')", corpNo, corpNo + carNum.substring(1), carNum, fabric);
    }

    /** 164003 heads a group of 164003 and 164005. */
    static void group(boolean on) {
        // Deletes every MyGroupCorpNo row, not only those of these corps, before adding the two
        // rows.
        sql("delete from corp_options where Code_='MyGroupCorpNo'");
        if (on)
            sql("insert into corp_options (CorpNo_, Code_, Value_) values ('164003', 'MyGroupCorpNo', '164003'),"
                    + " ('164005', 'MyGroupCorpNo', '164003')");
    }

    /** Adds the vehicle of the tests as the add page's save does, with both pictures of its driving licence. */
    @BeforeAll
    static void addVehicleWithPictures() throws Exception {
        String add = page("FrmPCarRegistration.append2");
        // The car number the page reserves appears only as the argument of batchSave in its
        // script, with its quotes escaped.
        carNo = add.replaceAll("(?s).*batchSave\\(&quot;(\\d+)&quot;\\).*", "$1");
        String front = upload(add, 5), back = upload(add, 6);
        // The plate is sent in lower case. Later queries and pages look the vehicle up by PLATE.
        DataSet out = service("SvrPCarRegistration.append2", String.format("{\"car_no_\":\"%s\",\"car_num_\":\"%s\",\"vehicle_fabric_\":\"0\","
                + "\"car_type__name\":\"牵引车%s\",\"plate_name_\":\"张三\",\"approved_load_\":\"30\",\"object_id_5\":\"%s\",\"object_id_6\":\"%s\"}",
                carNo, PLATE.toLowerCase(), RUN, front, back));
        assertTrue(out.isOk(), out.message());
    }

    @AfterAll
    static void cleanUp() {
        group(false);
        // Selects through p_car_registration, so it must run before the cars are deleted. The
        // fpl_dept delete before the dept delete follows the same rule.
        sql("delete from p_accessory where obj_code_ in (select car_no_ from p_car_registration where car_num_ like ?)", "%" + RUN);
        sql("delete from qr_code where data_ like ?", "%" + RUN + "%");
        sql("delete from p_car_registration where car_num_ like ?", "%" + RUN);
        sql("delete from car_resource_auth where car_num_ like ?", "%" + RUN);
        sql("delete from p_car_type where name_ like ?", "%" + RUN);
        sql("delete from fpl_dept where dept_code_ in (select Code_ from dept where Name_ like ?)", "%" + RUN);
        sql("delete from dept where Name_ like ?", "%" + RUN);
    }

    @Test
    void listShowsTheVehicleOnPcAndPhoneToAUserAndACaptainAndTheFleetsPageItsStatistics() throws Exception {
        String search = "FrmPCarRegistration?submit=search&search_text_=" + RUN;
        String pc = page(search);
        assertTrue(pc.contains("<table") && pc.contains(PLATE) && pc.contains("FrmPCarRegistration.modify?carNo=" + carNo), pc);
        String phone = TestHost.get("/forms/" + search, TestHost.PHONE).body();
        assertTrue(phone.contains("role=\"chunkBox\"") && phone.contains(PLATE), phone);
        assertTrue(FrmCaptainManageTest.as("16400302", () -> page(search)).contains(PLATE));
        // Adds a fleet so that the department page has statistics to show.
        TestHost.post("/forms/FrmDept.append", Map.of("opera", "append", "Name_", "车队" + RUN, "affiliated_type_", "0"));
        assertTrue(page("FrmDept").matches("(?s).*<h3>数据统计</h3>.*自营车队数量： \\d+.*总车队数量.*"));
    }

    /** As the add page's script saves a vehicle without pictures: the fields of the page, the plate typed. */
    @Test
    void aVehicleIsAddedWithoutPictures() throws Exception {
        String add = page("FrmPCarRegistration.append2");
        com.google.gson.JsonObject head = new com.google.gson.JsonObject();
        // Copies every name/value input of the add page into the head. The reserved car number and
        // the typed plate then overwrite or add their own fields.
        for (Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(add); m.find();)
            head.addProperty(m.group(1), m.group(2));
        head.addProperty("car_no_", add.replaceAll("(?s).*batchSave\\(&quot;(\\d+)&quot;\\).*", "$1"));
        head.addProperty("car_num_", "闽W" + RUN);
        DataSet out = service("SvrPCarRegistration.append2", head.toString());
        assertTrue(out.isOk(), out.message());
        // No picture was uploaded, so the new vehicle has no accessory rows.
        assertEquals("0", sql("select count(*) from p_accessory where obj_code_=?", head.get("car_no_").getAsString()));
    }

    @Test
    void appendKeepsThePicturesAndRefusesBadEmptyOrExistingPlates() throws Exception {
        // The back picture's file is stored under the corp and car number, and fetching that path
        // returns the uploaded bytes.
        String path = sql("select path_ from p_accessory where obj_code_=? and obj_type_=6 and status_=0", carNo);
        assertTrue(path.startsWith("164003/" + carNo + "/"), path);
        assertArrayEquals(PICTURE, TestHost.getBytes("/forms/" + path).body());
        // A bad province character, an empty plate and an existing plate are each refused with
        // their own message.
        assertEquals("车牌号省份简称 X 有误，请核对车牌号并修改", service("SvrPCarRegistration.append2",
                "{\"car_no_\":\"1\",\"car_num_\":\"XJ" + RUN + "\"}").message());
        assertEquals("车牌号 不能为空", service("SvrPCarRegistration.append2", "{\"car_no_\":\"1\",\"car_num_\":\"\"}").message());
        assertEquals(String.format("车牌号 %s 在当前帐套中已存在，不允许重复添加", PLATE),
                service("SvrPCarRegistration.append2", "{\"car_no_\":\"1\",\"car_num_\":\"" + PLATE + "\"}").message());
    }

    @Test
    void licencePagesSaveTheirFieldsAndPicturesAndAnExpiredLicenceShows() throws Exception {
        String drive = page("FrmPCarRegistration.driveLicense?carNo=" + carNo + "&carNum=" + encode(PLATE));
        // The current front picture, whose uid the page must carry so that the save can replace
        // it.
        String old = sql("select UID_ from p_accessory where obj_code_=? and obj_type_=5 and status_=0", carNo);
        assertTrue(drive.contains("data-uid='" + old + "'") && drive.contains("value=\"张三\""), drive);
        // Sends the old uid with a new upload. After the save, the old accessory's status_ is 1
        // and the plate name and licence number are updated.
        DataSet out = service("SvrPCarRegistration.saveCarcertificateNew", String.format("{\"car_no_\":\"%s\",\"car_num_\":\"%s\","
                + "\"plate_name_\":\"李四\",\"mandatory_scrap_date_\":\"2020-01-01\",\"license_no_\":\"YS%s\",\"object_id_5\":\"%s\","
                + "\"uid_5\":\"%s\"}", carNo, PLATE, RUN, upload(drive, 5), old));
        assertTrue(out.isOk(), out.message());
        assertEquals("李四 YS" + RUN, sql("select concat(plate_name_, ' ', license_no_) from p_car_registration where car_num_=?", PLATE));
        assertEquals("1", sql("select status_ from p_accessory where UID_=?", old));
        // The scrap date saved above is in the past, so the modify page marks the licence as
        // expired.
        assertTrue(page("FrmPCarRegistration.modify?carNo=" + carNo + "&carNum=" + encode(PLATE)).contains("已经过期"));
    }

    @Test
    void aVehicleWithoutLicenceDatesShowsThemMissing() throws Exception {
        String plate = "闽M" + RUN;
        // A vehicle added with only its plate has no issue date, and its modify page marks the
        // driving licence dates as missing.
        DataSet out = service("SvrPCarRegistration.appendCarNum", "{\"car_num_\":\"" + plate + "\"}");
        assertEquals("none", sql("select ifnull(date_of_issue_, 'none') from p_car_registration where car_num_=?", plate));
        String modify = page("FrmPCarRegistration.modify?carNo=" + out.getString("car_no_") + "&carNum=" + encode(plate));
        assertTrue(modify.contains("行驶证资料<span style='flex: none;padding-right: 0;color: red;margin-left: 6px'>日期缺失"), modify);
    }

    @Test
    void thePhoneListMarksAnExpiredVehicle() throws Exception {
        String plate = "闽V" + RUN;
        insertCar("164003", plate, 0);
        // A past scrap date makes the phone list append the expired-papers mark to this plate.
        sql("update p_car_registration set mandatory_scrap_date_='2020-01-01', certificate_date_=now(), trans_lic_years_=5 where car_num_=?", plate);
        String phone = TestHost.get("/forms/FrmPCarRegistration?submit=search&search_text_=" + RUN, TestHost.PHONE).body();
        assertTrue(phone.contains(plate + "<span style=\"color: red;\">（证件已经过期）"), phone);
    }

    @Test
    void acquisitionInformationOfTheGroupsCorpsIsSaved() throws Exception {
        group(true);
        try {
            // The same plate also exists in 164005, so the page lists that corp with its save
            // control.
            insertCar("164005", PLATE, 0);
            String info = page("FrmPCarRegistration.acquisitionInformation?carNo=" + carNo + "&carNum=" + encode(PLATE));
            assertTrue(info.contains("<span>164005</span>") && info.contains("saveTran(&#39;FrmPCarRegistration.saveData&#39;"), info);
            String data = "{\"head\":{\"car_num_\":\"" + PLATE + "\"},\"body\":[{\"corp_no_\":\"164005\",\"affiliated_type_\":\"3\","
                    + "\"acquisition_status_\":\"0\"}]}";
            // The save answers with a JSON result rather than a page and sets affiliated_type_ 3
            // and acquisition_status_ 0 on 164005's row.
            assertEquals("{\"result\":true,\"message\":\"保存成功\"}", TestHost.post("/forms/FrmPCarRegistration.saveData", Map.of("data", data)).body());
            assertEquals("3 0", sql("select concat(affiliated_type_, ' ', acquisition_status_) from p_car_registration where corp_no_='164005' and car_num_=?", PLATE));
            // one vehicle may be 租赁 in one corp of the group only
            data = data.replace("\"164005\"", "\"164003\"").replace("\"acquisition_status_\":\"0\"}", "\"acquisition_status_\":\"0\"},"
                    + "{\"corp_no_\":\"164005\",\"affiliated_type_\":\"3\",\"acquisition_status_\":\"0\"}");
            assertTrue(TestHost.post("/forms/FrmPCarRegistration.saveData", Map.of("data", data)).body().contains("不允许将车辆在多个公司的经营类型设置为租赁状态"));
        } finally {
            group(false);
        }
    }

    @Test
    void vehiclesAreAllowedToTheTrafficBureauAndCountedInTheStatistics() throws Exception {
        // Only PLATE is in items, so exactly one vehicle is allowed and the list reports a count
        // of 1.
        TestHost.post("/forms/FrmPCarRegistration.batchAllowToTrafficBureau", Map.of("items", PLATE));
        assertEquals("1", sql("select to_traffic_bureau_ from p_car_registration where car_num_=?", PLATE));
        assertTrue(page("FrmPCarRegistration").contains("已允许 1 辆车辆上传至交管系统"));
        // A vehicle in another corp makes that corp appear in the statistics with an own-vehicle
        // count.
        insertCar("222018", "闽K" + RUN, 2);
        assertTrue(page("FrmPCarRegistration.statisticsCar").matches("(?s).*<span>222018</span>.*<td role=\"own_num_\"><span>\\d+<.*"));
    }

    @Test
    void groupCheckShowsDifferencesAndAbsencesAndSyncsTheGroupsVehiclesToTheOtherCorp() throws Exception {
        group(true);
        try {
            String plate = "闽L" + RUN;
            insertCar("164003", plate, 0);
            // The obj_code_ equals the car_no_ that insertCar gives 闽L + RUN, so the accessory
            // belongs to that vehicle and should be copied by the sync.
            sql("insert into p_accessory (corp_no_, obj_code_, type_, obj_type_, path_, status_) values ('164003', ?, 1, 7, ?, 0)",
                    "164003L" + RUN, "164003/L" + RUN + ".png");
            // Tab 1 lists the head's vehicles that the other corp lacks. Each checkbox value is
            // the corp and the plate joined by a backquote.
            String absent = page("FrmPCarRegistration.groupCarCheck?submit=search&tabs=1&car_num_=" + encode(plate));
            assertTrue(absent.contains("value=\"164003`" + plate + "\""), absent);
            insertCar("164005", "闽T" + RUN, 0);
            insertCar("164005", "闽U" + RUN, 0);
            // Tab 2 lists the vehicles only the other corp has, and its export file must contain
            // both of them.
            String subOnly = page("FrmPCarRegistration.groupCarCheck?submit=search&tabs=2");
            assertTrue(subOnly.contains("value=\"164005`闽T" + RUN + "\"") && subOnly.contains("value=\"164005`闽U" + RUN + "\""), subOnly);
            String subExport = subOnly.replaceAll("(?s).*href=\"(FrmPCarRegistration.exportDiff[^\"]*)\".*", "$1").replace("&amp;", "&");
            var sheet = jxl.Workbook.getWorkbook(new java.io.ByteArrayInputStream(TestHost.getBytes("/forms/" + subExport).body())).getSheet(0);
            assertTrue(sheet.findCell("闽T" + RUN) != null && sheet.findCell("闽U" + RUN) != null);
            // Syncs the chosen vehicle to 164005, copying its owner name and its accessory row
            // with the same path.
            TestHost.post("/forms/FrmPCarRegistration.syncToOrderCorp", Map.of("items", "164003`" + plate, "opera", "0"));
            assertTrue(page("FrmPCarRegistration.groupCarCheck").contains("同步成功 1 辆"));
            assertEquals("车主", sql("select plate_name_ from p_car_registration where corp_no_='164005' and car_num_=?", plate));
            assertEquals("1", sql("select count(*) from p_accessory where corp_no_='164005' and path_=?", "164003/L" + RUN + ".png"));
            // Changing the copy's owner makes tab 0 show the owner field in red as a difference.
            sql("update p_car_registration set plate_name_='子公司车主' where corp_no_='164005' and car_num_=?", plate);
            String diff = page("FrmPCarRegistration.groupCarCheck?submit=search&tabs=0&car_num_=" + encode(plate));
            assertTrue(diff.contains("<span class='redColor'>所有人"), diff);
            String export = diff.replaceAll("(?s).*href=\"(FrmPCarRegistration.exportDiff[^\"]*)\".*", "$1").replace("&amp;", "&");
            assertEquals("application/vnd.ms-excel", TestHost.get("/forms/" + export, TestHost.PC).headers().firstValue("Content-Type").orElse(""));
            // A sync without items is refused with the select-vehicles message. With the group
            // off, the check page reports that no sub-company is set.
            TestHost.post("/forms/FrmPCarRegistration.syncToOrderCorp", Map.of("opera", "0"));
            assertTrue(page("FrmPCarRegistration.groupCarCheck").contains("请选择需要同步的车辆！"));
            group(false);
            assertTrue(page("FrmPCarRegistration.groupCarCheck").contains("该帐套还没有设置所属子公司！"));
        } finally {
            group(false);
        }
    }

    @Test
    void vehicleServicesForOtherServers() throws Exception {
        // Building with a class_ stores the code on the vehicle. Until it expires, a second call
        // returns the same code even without a class_.
        String qr = service("SvrPCarRegistration.buildQrCode", "{\"car_no_\":\"" + carNo + "\",\"class_\":\"FrmCarQrCode\"}").getString("code_");
        assertEquals(qr, sql("select qr_code_ from p_car_registration where car_no_=?", carNo));
        assertEquals(qr, service("SvrPCarRegistration.buildQrCode", "{\"car_no_\":\"" + carNo + "\"}").getString("code_"), "kept until it expires");
        // Moving the expiry to yesterday makes the next call build a new code and store it on the
        // vehicle.
        sql("update qr_code set expiration_time_=date_sub(now(), interval 1 day) where code_=?", qr);
        String renewed = service("SvrPCarRegistration.buildQrCode", "{\"car_no_\":\"" + carNo + "\",\"class_\":\"FrmCarQrCode\"}").getString("code_");
        assertTrue(!renewed.isEmpty() && !renewed.equals(qr), "an expired code is made anew");
        assertEquals(renewed, sql("select qr_code_ from p_car_registration where car_no_=?", carNo));
        // PLATE contains RUN and was added with structure 0, so the head search finds it. The body
        // search for RUN finds nothing.
        assertTrue(service("SvrPCarRegistration.getCarHead", "{\"car_head_num_\":\"" + RUN + "\"}").locate("car_num_", PLATE));
        assertTrue(service("SvrPCarRegistration.getCarBody", "{\"car_body_num_\":\"" + RUN + "\"}").eof());
        // A plate without its province character is refused.
        assertEquals("车牌号不规范", service("SvrPCarRegistration.appendCarNum", "{\"car_num_\":\"J" + RUN + "\"}").message());
        // Gives PLATE a fleet number that no other vehicle has, so the fleet search returns
        // exactly one row.
        sql("update p_car_registration set fleet_num_=? where car_num_=?", "F" + RUN, PLATE);
        DataSet fleet = service("SvrPCarRegistration.getCarsByDeptCode", "{\"dept_code_\":\"F" + RUN + "\"}");
        assertEquals(PLATE, fleet.getString("car_num_"));
        assertEquals(1, fleet.size());
        // A scrap date ten days away falls into the expiring search, which reports licence type 1
        // as the driving licence.
        sql("update p_car_registration set mandatory_scrap_date_=date_add(now(), interval 10 day) where car_num_=?", PLATE);
        DataSet expiring = service("SvrPCarRegistration.searchNextMonthExpiredCars", "{\"license_type_\":1,\"car_num_\":\"" + PLATE + "\"}");
        assertEquals("行驶证", expiring.getString("license_type_"));
    }
}

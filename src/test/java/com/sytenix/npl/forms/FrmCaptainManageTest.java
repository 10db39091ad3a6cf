/*
 * Exercises the captain-management pages and services end to end through TestHost, using sql() on
 * the database directly to set up cases and check what the pages wrote. One captain is made in
 * appendCaptain, and its code is shared by every test. Names and phones end in TAG so that cleanUp
 * can find and remove what the run left behind. as() switches the signed-in user for one call, so
 * the same pages are checked as a captain and as an owner. Some pages are called without a captain
 * code right after a request that names one, and the tests keep that order.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlServer;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** FrmCaptainManage as a person uses it through the host, as an ordinary user, a captain and an owner. */
class FrmCaptainManageTest {
    /**
     * From a non-negative nanoTime this gives an eight-digit number, 10000000 to 99999999:
     * nanoTime 123456789012 leaves 66789012 after % 90_000_000, so TAG is "76789012".
     */
    private static final String TAG = String.valueOf(System.nanoTime() % 90_000_000 + 10_000_000);
    /**
     * With that TAG, PHONE is "13776789012", eleven digits long, and GROUP is "G6789012", because
     * substring(1) drops TAG's first digit.
     */
    private static final String NAME = "队长" + TAG, PHONE = "137" + TAG, GROUP = "G" + TAG.substring(1);
    /**
     * code is the captain made in appendCaptain. groupRowsAfter is set only by the group test, to
     * the highest corp_options UID_ before that test added its rows.
     */
    private static String code, groupRowsAfter;

    /**
     * Binds the values in order. Text that does not start with lowercase "select" runs as an
     * update and answers its row count as text. A select answers the first column of its first
     * row, or null when no row comes back.
     */
    static String sql(String sql, Object... values) {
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

    /** Runs the call signed in as another user of the corp. */
    static <T> T as(String userCode, Callable<T> call) throws Exception {
        // The user is carried by the app.userCode system property; clearing it in finally means
        // later requests no longer carry it, even when the call throws.
        System.setProperty("app.userCode", userCode);
        try {
            return call.call();
        } finally {
            System.clearProperty("app.userCode");
        }
    }

    static String append(String name, String phone) throws Exception {
        // Sends captain_type_ 0, which the first test then finds stored for the captain.
        return TestHost.post("/forms/FrmCaptainManage.append",
                Map.of("opera", "save", "captain_name_", name, "captain_phone_", phone, "captain_type_", "0")).body();
    }

    static DataSet service(String sign, String head) throws Exception {
        // The head is wrapped as {"head":...}, and the JSON answer is parsed back into a DataSet
        // whose isOk, message and fields the tests read.
        return new DataSet().setJson(TestHost.service(sign, "{\"head\":" + head + "}").body());
    }

    @BeforeAll
    static void appendCaptain() throws Exception {
        append(NAME, PHONE);
        // The captain is found by its phone, which TAG makes unique to this run; code stays null
        // if the append saved nothing.
        code = sql("select captain_user_code_ from p_car_captain_info where captain_phone_=?", PHONE);
    }

    @AfterAll
    static void cleanUp() {
        // The like pattern catches every captain this class names ending in TAG: NAME, both group
        // captains and the imported rows.
        sql("delete from p_car_captain_info where captain_name_ like ?", "%" + TAG);
        for (String table : new String[] { "p_captain_owner_relation", "p_captain_resource_auth", "p_captain_driver_binding" })
            sql("delete from " + table + " where captain_user_code_=?", code);
        sql("delete from p_accessory where obj_code_ in (?, ?)", code, GROUP);
        sql("delete from supinfo where Code_=?", GROUP);
        sql("delete from cusinfo where Code_=?", GROUP);
        sql("delete from my_message where UserCode_=?", code);
        // Only corp_options rows added after the group test's mark are deleted, so group rows that
        // existed before the run stay.
        if (groupRowsAfter != null)
            sql("delete from corp_options where Code_='MyGroupCorpNo' and UID_>?", groupRowsAfter);
    }

    @Test
    void appendRefusesWhatTheCodeChecksAndEachRoleSeesItsList() throws Exception {
        assertEquals("0", sql("select captain_type_ from p_car_captain_info where captain_user_code_=?", code));
        // The append also gives the user 16400301 a resource-auth row for the new captain.
        assertEquals(code, sql("select captain_user_code_ from p_captain_resource_auth where user_code_='16400301' and captain_user_code_=?", code));
        assertTrue(append("", "13700000000").contains("姓名不允许为空！"));
        // This name differs from NAME, so the expected refusal comes from the phone format of the
        // seven-digit number.
        assertTrue(append(NAME + "x", "1370000").contains("手机号格式有误！"));
        // A second append with the same name and phone must be refused.
        assertTrue(append(NAME, PHONE).contains("新增失败!当前账套已存在姓名为 " + NAME), "a captain of that name and phone");
        String pc = TestHost.get("/forms/FrmCaptainManage", TestHost.PC).body();
        assertTrue(pc.contains("<table") && pc.contains(NAME), pc);
        String phone = TestHost.get("/forms/FrmCaptainManage", TestHost.PHONE).body();
        // The PHONE agent gets the chunkBox layout instead of the table.
        assertTrue(phone.contains("role=\"chunkBox\"") && phone.contains(NAME), phone);
        // a captain goes straight to his own record; an owner sees only the captains bound to him
        assertEquals(302, as("16400302", () -> TestHost.get("/forms/FrmCaptainManage", TestHost.PC)).statusCode());
        assertFalse(as("16400303", () -> TestHost.get("/forms/FrmCaptainManage", TestHost.PC).body()).contains(NAME));
    }

    @Test
    void anIdPictureUploadedIsKeptAndShownAgainAndTheBankCardIsChecked() throws Exception {
        byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        // The upload answers JSON whose head carries the stored path_ and object_id_. objType=0
        // and type=2 match the obj_type_ and type_ that the group test stores for a picture.
        DataSet kept = new DataSet().setJson(TestHost.upload("/forms/FrmEnclosure.ocrScan_new?objType=0&type=2&objCode=" + code,
                "file1", "id.png", picture).body());
        String path = kept.head().getString("path_");
        // Passing object_id_0 together with the identity card ties the uploaded picture to the
        // captain. The accessory row must then be live (status_ 0) at the same path.
        DataSet saved = service("SvrCarCaptain.saveCaptainCertificate", String.format("{\"captain_user_code_\":\"%s\","
                + "\"identity_card_\":\"11010519491231002X\",\"object_id_0\":\"%s\"}", code, kept.head().getString("object_id_")));
        assertTrue(saved.isOk(), saved.message());
        assertEquals(path, sql("select path_ from p_accessory where obj_code_=? and obj_type_=0 and status_=0", code));
        // The bytes fetched back from that path must equal the bytes uploaded.
        assertArrayEquals(picture, TestHost.getBytes("/forms/" + path).body());
        assertTrue(TestHost.get("/forms/FrmCaptainManage.idLicense?captainUserCode=" + code, TestHost.PC).body().contains(path));
        assertTrue(TestHost.get("/forms/FrmCaptainManage.detail?captainUserCode=" + code, TestHost.PC).body().contains(path));
        String bank = "{\"captain_user_code_\":\"%s\",\"captain_name_\":\"%s\",\"bank_card_\":\"%s\",\"bank_area1_\":\"北京市\",\"bank_area2_\":\"北京市\"}";
        // The two card numbers differ only in their last digit: the first is refused with exactly
        // this message, and the second is saved.
        assertEquals("银行卡号 6222021234567890121 格式不正确", service("SvrCarCaptain.saveCaptainCertificate",
                String.format(bank, code, NAME, "6222021234567890121")).message());
        assertTrue(service("SvrCarCaptain.saveCaptainCertificate", String.format(bank, code, NAME, "6222021234567890128")).isOk());
        // A save with a valid card must leave register_status_ at 1.
        assertEquals("1", sql("select register_status_ from p_car_captain_info where captain_user_code_=?", code));
        assertTrue(TestHost.get("/forms/FrmCaptainManage.supInfo?captainUserCode=" + code, TestHost.PC).body().contains("供应商代码"));
        assertTrue(TestHost.get("/forms/FrmCaptainManage.otherInformation?captainUserCode=" + code, TestHost.PC).body().contains("所属车队"));
    }

    @Test
    void grantsOwnersDriversAndDisablingWithTheirNotices() throws Exception {
        // The user that the append granted must be listed among the captain's resource
        // authorisations.
        assertTrue(TestHost.get("/forms/FrmCaptainManage.searchCaptainResourceAuth?captain_user_code_=" + code, TestHost.PC)
                .body().contains("16400301"));
        // The captain is opened in selectOwner first, because the next call names only the owner
        // and the status. The relation row checked below belongs to this captain.
        TestHost.get("/forms/FrmCaptainManage.selectOwner?captainUserCode=" + code, TestHost.PC);
        TestHost.get("/forms/FrmCaptainManage.selectOwner?ownerUserCode=16400303&status=1", TestHost.PC);
        assertEquals("1", sql("select status_ from p_captain_owner_relation where captain_user_code_=?", code));
        // Binding also leaves a message for the captain that names the owner and NAME.
        assertEquals("客户 李货主 与车队长 " + NAME + " 进行了绑定", sql("select Content_ from my_message where UserCode_=? order by UID_ desc", code));
        // the owner confirms a pending application
        sql("update p_captain_owner_relation set status_=0 where captain_user_code_=?", code);
        as("16400303", () -> TestHost.get("/forms/FrmCaptainManage.ownerConfirmApply?opera=pass&captainUserCode=" + code, TestHost.PC));
        assertEquals("1", sql("select status_ from p_captain_owner_relation where captain_user_code_=?", code));
        assertEquals("我已同意了您的申请", sql("select Content_ from my_message where UserCode_=? order by UID_ desc", code));
        // The binding row and the driver row share the driver user code "DU"+TAG. The driver row
        // is removed in finally even if the check fails; the binding row is left for cleanUp.
        sql("insert into p_captain_driver_binding (corp_no_, captain_user_code_, driver_no_, driver_user_code_, binding_status_) values ('164003', ?, 'DX', ?, 1)", code, "DU" + TAG);
        sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_) values ('164003', ?, ?, ?, '13600000000')", "D" + TAG, "DU" + TAG, "司机" + TAG);
        try {
            // The detail page for this captain is opened first, and searchDriverBind, which names
            // no captain, must then list the bound driver.
            TestHost.get("/forms/FrmCaptainManage.detail?captainUserCode=" + code, TestHost.PC);
            assertTrue(TestHost.get("/forms/FrmCaptainManage.searchDriverBind", TestHost.PC).body().contains("司机" + TAG));
        } finally {
            sql("delete from p_driver_info where driver_no_=?", "D" + TAG);
        }
        // disable=true sets captain_status_ to 2, and disable=false sets it back to 1.
        TestHost.get("/forms/FrmCaptainManage.disable?captainUserCode=" + code + "&disable=true", TestHost.PC);
        assertEquals("2", sql("select captain_status_ from p_car_captain_info where captain_user_code_=?", code));
        TestHost.get("/forms/FrmCaptainManage.disable?captainUserCode=" + code + "&disable=false", TestHost.PC);
        assertEquals("1", sql("select captain_status_ from p_car_captain_info where captain_user_code_=?", code));
    }

    @Test
    void groupCheckShowsTheDifferencesAndSyncCopiesTheCaptainToTheChildCorp() throws Exception {
        // 164003 heads 164005; rows already there, such as a group set up by hand, stay as they are
        groupRowsAfter = sql("select ifnull(max(UID_), 0) from corp_options");
        // insert ignore leaves any existing rows alone, so a group that is already set up keeps
        // its rows.
        sql("insert ignore into corp_options (CorpNo_, Code_, Value_) values ('164003', 'MyGroupCorpNo', '164003'), ('164005', 'MyGroupCorpNo', '164003')");
        // A child-corp captain with NAME and PHONE but identity_card_ X, under its own code
        // "S"+TAG, so that it differs from the head corp's captain.
        sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, identity_card_, captain_status_) values ('164005', ?, ?, ?, 'X', 1)", "S" + TAG, NAME, PHONE);
        String diff = TestHost.get("/forms/FrmCaptainManage.groupCaptainCheck?submit=search&tabs=0", TestHost.PC).body();
        // Each line is corp, name and phone joined by backticks, and the differing value is shown
        // with class redColor.
        assertTrue(diff.contains("value=\"164005`" + NAME + "`" + PHONE + "\"") && diff.contains("class='redColor'>X<"), diff);
        // two captains only the group has, the first certified, with its supplier and a picture
        sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, identity_address_, sup_code_,"
                + " register_status_, captain_status_) values ('164003', ?, ?, ?, '新地址', ?, 1, 1), ('164003', ?, ?, ?, '', '', 0, 1)",
                GROUP, "集团" + NAME, "138" + TAG, GROUP, "H" + TAG.substring(1), "集团二" + NAME, "136" + TAG);
        sql("insert into supinfo (CorpNo_, Code_, ShortName_) values ('164003', ?, ?)", GROUP, "集团" + NAME + "-138" + TAG);
        sql("insert into p_accessory (corp_no_, obj_code_, type_, obj_type_, path_, status_) values ('164003', ?, 2, 0, ?, 0)", GROUP, GROUP + ".png");
        // tabs=1 lists the head corp's captains that the child corp lacks, each line given as a
        // value.
        String absent = TestHost.get("/forms/FrmCaptainManage.groupCaptainCheck?submit=search&tabs=1", TestHost.PC).body();
        assertTrue(absent.contains("缺少该车队长"), absent);
        for (String item : new String[] { "164003`集团" + NAME + "`138" + TAG, "164003`集团二" + NAME + "`136" + TAG }) {
            assertTrue(absent.contains("value=\"" + item + "\""), item);
            // Each line is synced on its own with opera 0; with TAG 76789012, the first item is
            // "164003`集团队长76789012`13876789012".
            TestHost.post("/forms/FrmCaptainManage.syncToOrderCorp", Map.of("items", item, "opera", "0"));
        }
        // The page opened after the syncs must report one line synced successfully.
        assertTrue(TestHost.get("/forms/FrmCaptainManage.groupCaptainCheck", TestHost.PC).body().contains("同步成功 1 条"));
        // One string checks three things for the synced certified captain in 164005: its address,
        // that its supplier exists there, and that one picture was copied.
        assertEquals("新地址 1 1", sql("select concat(identity_address_, ' ', (select count(*) from supinfo where CorpNo_='164005' and Code_=sup_code_),"
                + " ' ', (select count(*) from p_accessory where corp_no_='164005' and obj_code_=?)) from p_car_captain_info where corp_no_='164005'"
                + " and captain_user_code_=?", GROUP, GROUP));
        assertEquals("1", sql("select count(*) from p_car_captain_info where corp_no_='164005' and captain_phone_=?", "136" + TAG));
        // a difference is gone after one sync of its line, the child's supplier made on the way
        sql("update p_car_captain_info set identity_address_='旧地址', sup_code_='' where corp_no_='164005' and captain_user_code_=?", GROUP);
        sql("delete from supinfo where CorpNo_='164005' and Code_=?", GROUP);
        String line = "164005`集团" + NAME + "`138" + TAG;
        assertTrue(TestHost.get("/forms/FrmCaptainManage.groupCaptainCheck?submit=search&tabs=0", TestHost.PC).body().contains(line));
        // A single sync of that line must remove the difference, making the child's supplier along
        // the way.
        TestHost.post("/forms/FrmCaptainManage.syncToOrderCorp", Map.of("items", line, "opera", "0"));
        assertFalse(TestHost.get("/forms/FrmCaptainManage.groupCaptainCheck?submit=search&tabs=0", TestHost.PC).body().contains(line));
        // The export link is taken from the first difference page, and its HTML-escaped ampersands
        // are restored before it is fetched.
        String link = diff.replaceAll("(?s).*href=\"(FrmCaptainManage.exportExcel[^\"]*)\".*", "$1").replace("&amp;", "&");
        byte[] xls = TestHost.getBytes("/forms/" + link).body();
        // The first cell of the exported sheet must be the corp_no_ header.
        assertEquals("corp_no_", Workbook.getWorkbook(new java.io.ByteArrayInputStream(xls)).getSheet(0).getCell(0, 0).getContents());
    }

    @Test
    void importAddsTheGoodRowsAndGivesTheBadOnesTheirReason() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // jxl builds an .xls in memory: a title row and five data rows.
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("s", 0);
        String[] titles = { "车队长姓名", "身份证", "银行", "银行卡号", "phone", "idAddr", "depositBank" };
        for (int col = 0; col < titles.length; col++)
            sheet.addCell(new Label(col, 0, titles[col]));
        for (int row = 1; row <= 5; row++) {
            // Row 3 has no identity card and is the one row expected to fail; with TAG 76789012,
            // row 1 gets the phone "13976789011".
            String[] values = { "导入" + row + TAG, row == 3 ? "" : "ID" + row + TAG, "建设银行", "6222021234567890128",
                    "139" + TAG.substring(0, 7) + row, "北京", "建行" };
            for (int col = 0; col < values.length; col++)
                sheet.addCell(new Label(col, row, values[col]));
        }
        book.write();
        book.close();
        String body = TestHost.upload("/forms/FrmCaptainManage.importExcel", "file", "captains.xls", out.toByteArray()).body();
        // Five rows read, four added, and one refused because a settlement-type captain has an
        // empty identity card.
        assertTrue(body.contains("导入 5 行，成功 4 行，失败 1 行") && body.contains("结算型车队长身份证号为空"), body);
        // "4 1" means four captains were added from the file, and the smallest captain_type_ among
        // them is 1.
        assertEquals("4 1", sql("select concat(count(*), ' ', min(captain_type_)) from p_car_captain_info where identity_card_ like ?", "ID%" + TAG));
    }

    @Test
    void captainServicesAnswerOtherServersAndTheFleetPicker() throws Exception {
        // A search by type, status and name must return the captain made in appendCaptain.
        DataSet found = service("SvrCarCaptainSearch", "{\"captain_type_\":\"0\",\"captain_status_\":1,\"captain_name_\":\"" + NAME + "\"}");
        assertTrue(found.isOk() && found.locate("captain_user_code_", code), found.json());
        DataSet download = service("SvrCarCaptain.download", "{\"captain_user_code_\":\"" + code + "\"}");
        assertEquals(PHONE, download.getString("captain_phone_"));
        // An unknown code is answered with this message instead of a captain row.
        assertEquals("账号：nobody 车队长信息不存在或您没权限查看", service("SvrCarCaptain.download", "{\"captain_user_code_\":\"nobody\"}").message());
        // The fleet page's append form must offer the payee picker.
        assertTrue(TestHost.get("/forms/FrmDept.append", TestHost.PC).body().contains("showPayeeDialog('payee_no_','','0')"));
    }
}

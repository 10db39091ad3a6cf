/*
 * Drives the FrmLineUpBase form over HTTP through TestHost, against site and manager rows that the
 * test writes straight into the manage_code and manage_persons tables. Every row's code starts
 * with the per-run prefix CODE. That lets the list assertions find the rows by name and lets
 * cleanUp delete them with one LIKE each. addSites must run before any test and cleanUp after all
 * of them. The tests share the three sites: one test changes site B's settings and another changes
 * the status of site A's manager. Pages come back as HTML strings, and decodeQr turns a page's
 * first inline image back into the text of its QR code.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.sytenix.npl.TestHost;

import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlServer;

/** FrmLineUpBase through the host, on the local stand-in of the data platform's site service. */
class FrmLineUpBaseTest {
    /**
     * "T" plus nanoTime modulo one billion, so at most nine digits: a nanoTime of 12345678901234
     * gives "T678901234". The sites then take the codes T678901234A, B and C.
     */
    private static final String CODE = "T" + System.nanoTime() % 1_000_000_000L;

    /**
     * Binds each value as a string, in order. The statement counts as a query only if it starts
     * with lower-case "select", because the check is case-sensitive. Other statements run as
     * updates and return their affected-row count as text. A query returns the first column of its
     * first row, or null when no row matches.
     */
    private static String sql(String sql, String... values) {
        return MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++)
                    ps.setString(i + 1, values[i]);
                if (!sql.startsWith("select"))
                    return String.valueOf(ps.executeUpdate());
                try (var rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    /**
     * Prefixes the form's path, so "" opens the list and ".modify?code=..." opens one site. The PC
     * client profile is used, and the status code is ignored.
     */
    private static String page(String path) throws Exception {
        return TestHost.get("/forms/FrmLineUpBase" + path, TestHost.PC).body();
    }

    /** The text of the QR code in the page's first base64 PNG. */
    private static String decodeQr(String body) throws Exception {
        // The character class stops at the first character outside the base64 alphabet, such as
        // the closing quote of the src attribute. On no match the assertion fails with the whole
        // page as its message.
        Matcher m = Pattern.compile("base64,([A-Za-z0-9+/=]+)").matcher(body);
        assertTrue(m.find(), body);
        var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
        // zxing's QRCodeReader throws when it finds no code in the image, so a page without a
        // readable QR code fails the test here.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))))
                .getText();
    }

    @BeforeAll
    static void addSites() {
        // All sites belong to corp 164003 and are created a day apart, so B is newer than A. C has
        // status 2 and is left out of the default list.
        String insert = "insert into manage_code (corp_no_, code_, use_unit_, status_, address_, create_time_) values ('164003', ?, ?, ?, ?, ?)";
        sql(insert, CODE + "A", "甲仓" + CODE, "1", "东路1号", "2020-01-01 00:00:00");
        sql(insert, CODE + "B", "乙仓" + CODE, "1", "西路2号", "2020-01-02 00:00:00");
        sql(insert, CODE + "C", "丙仓" + CODE, "2", "北路3号", "2020-01-03 00:00:00");
        // Site A's one manager has the run's CODE as its phone number and starts with status 1.
        // The modifyManager test looks it up by that phone.
        sql("insert into manage_persons (code_, corp_no_, manage_name_, manage_phone_, status_) values (?, '164003', '王五', ?, 1)",
                CODE + "A", CODE);
    }

    @AfterAll
    static void cleanUp() {
        // CODE is "T" plus digits and holds no LIKE wildcard, so the pattern matches only this
        // run's rows.
        sql("delete from manage_code where code_ like ?", CODE + "%");
        sql("delete from manage_persons where code_ like ?", CODE + "%");
    }

    @Test
    void listShowsActivatedSitesNewestFirstAndFollowsTheFilters() throws Exception {
        String first = page("");
        // B was created a day after A, so B's name must come first on the newest-first list.
        assertTrue(first.indexOf("乙仓" + CODE) < first.indexOf("甲仓" + CODE) && first.contains("甲仓" + CODE), first);
        assertFalse(first.contains("丙仓" + CODE), first);
        String search = page("?submit=search&status_=1&use_unit_=&SearchText_=西路2");
        assertTrue(search.contains("乙仓" + CODE) && !search.contains("甲仓" + CODE), search);
        // Filtering by status 2 and C's unit name finds the stopped site along with its address.
        String stopped = page("?submit=search&status_=2&SearchText_=&use_unit_=丙仓" + CODE);
        assertTrue(stopped.contains("已停用") && stopped.contains("北路3号"), stopped);
        String phone = TestHost.get("/forms/FrmLineUpBase", TestHost.PHONE).body();
        // The phone profile renders each site as a chunkBox card that links by code and contains
        // no table.
        assertTrue(phone.contains("role=\"chunkBox\"") && phone.contains("code=" + CODE + "A") && !phone.contains("<table"), phone);
    }

    @Test
    void modifySavesTheSettingsAndShowsTheOutcomeOnce() throws Exception {
        page(".modify?code=" + CODE + "B");
        var res = TestHost.post("/forms/FrmLineUpBase.modify?code=" + CODE + "B", Map.of("opera", "modify", "use_unit_", "乙仓" + CODE,
                "status_", "1", "enableTrade", "true", "workspaceRadius", "150.5", "lineUpRadius", "800", "lineUpNum", "30",
                "waitingTime", "15", "retryInterval", "30", "businessHours", "08:00-20:00"));
        // A successful save answers with a 302 redirect. The body is passed only as the failure
        // message.
        assertEquals(302, res.statusCode(), res.body());
        assertEquals("150.5", sql("select workspaceRadius from manage_code where code_=?", CODE + "B"));
        String body = page(".modify?code=" + CODE + "B");
        // The page after the save shows the saved message once and fills in the stored values,
        // including the selected trade option.
        assertTrue(body.contains("保存成功") && body.contains("value=\"800\"") && body.contains("value=\"08:00-20:00\"")
                && body.contains("<option value=\"true\" selected>"), body);
        // Loading the page a second time no longer shows the message, so it is shown only once.
        assertFalse(page(".modify?code=" + CODE + "B").contains("保存成功"));
    }

    @Test
    void modifyManagerChangesTheStatusAndRefusesARequestWithoutPhone() throws Exception {
        // The link sits in an HTML attribute, so its separators appear as &amp;.
        String link = "FrmLineUpBase.modifyManager?code=" + CODE + "A&amp;managePhone=" + CODE + "&amp;status=false";
        assertTrue(page(".modify?code=" + CODE + "A").contains(link));
        // Calling the link with status=false sets the manager's status_ to 0.
        TestHost.get("/forms/FrmLineUpBase.modifyManager?code=" + CODE + "A&managePhone=" + CODE + "&status=false&corpNo=164003",
                TestHost.PC);
        assertEquals("0", sql("select status_ from manage_persons where code_=?", CODE + "A"));
        assertTrue(page(".modify?code=" + CODE + "A").contains("修改成功"));
        TestHost.get("/forms/FrmLineUpBase.modifyManager?code=" + CODE + "A&status=true&corpNo=164003", TestHost.PC);
        assertTrue(page(".modify?code=" + CODE + "A").contains("入参错误"));
        assertEquals("0", sql("select status_ from manage_persons where code_=?", CODE + "A"));
    }

    @Test
    void qrCodeDecodesToTheLinkOfTheSiteOrOfTheCorp() throws Exception {
        String site = page(".getQrCode?code=" + CODE + "A");
        assertTrue(site.contains("甲仓" + CODE + "场地二维码"), site);
        assertTrue(decodeQr(site).endsWith("/forms/FrmLineUpBase.modify?code=" + CODE + "A&space_role_=owner"), site);
        String corp = page(".getQrCode?code=" + CODE + "A&selectAll=true");
        assertTrue(corp.contains("示范物流企业排队二维码"), corp);
        assertTrue(decodeQr(corp).endsWith("/forms/FrmLineUpBase?corp_no_=164003&space_role_=owner"));
        assertTrue(page(".getQrCode?code=").contains("场地码编号不允许为空"));
    }

    @Test
    void weChatCodeIsAPngOfTheMiniProgramPath() throws Exception {
        String site = page(".getWeChatCode?code=" + CODE + "A");
        // The WeChat image decodes to the exact mini-program path: by site code, or by corp number
        // when selectAll is set. An unknown code yields the not-found message.
        assertEquals("pages/lineup/index?manage_code_=" + CODE + "A", decodeQr(site));
        assertEquals("pages/lineup/index?corp_no_=164003", decodeQr(page(".getWeChatCode?code=" + CODE + "A&selectAll=true")));
        assertTrue(page(".getWeChatCode?code=NO" + CODE).contains("场地码 NO" + CODE + " 不存在"));
    }

    @Test
    void dataReportHandsTheBoardTheCorpNameLogoAndCode() throws Exception {
        // Uploads a one-byte file under the corp's logo name so that the board page has a logo to
        // point to. It is deleted right after the page loads, before any assertion can fail.
        String id = MongoOSS.upload("164003/KanbanLogoImg.png", new ByteArrayInputStream(new byte[] { 1 }), null);
        String body = page(".dataReport?code=" + CODE + "A");
        GridFSBuckets.create(MongoConfig.getDatabase()).delete(new ObjectId(id));
        // The page starts the kanban script on fullContent with JSON holding the corp name, the
        // logo's URL under /forms/ and the site code.
        assertTrue(body.contains("FrmLineUpSpaceKanban(document.getElementById('fullContent')") && body.contains(
                "\"corpName\":\"示范物流\",\"logoUrl\":\"/forms/164003/KanbanLogoImg.png\",\"manage_code_\":\"" + CODE + "A\""), body);
        assertTrue(page(".dataReport").contains("场地代码不能为空！"));
    }
}

/*
 * Uses the fleet pages through the test host the way a person would, on one fleet added in setup
 * and found again by its unique name. The setup also loads the list twice, so the test of the
 * one-time message can check both loads whatever order the tests run in. The other tests edit that
 * fleet, add child fleets under it and export its outsourcing prices. The cleanup deletes by code
 * prefix, which also removes the child fleets and outsourcing orders made here.
 */
package com.sytenix.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.mysql.MysqlServer;
import jxl.Sheet;
import jxl.Workbook;

/** FrmDept as a person uses it through the host: list, add, edit, add a child fleet and export. */
class FrmDeptTest {
    /**
     * Six digits of the clock keep the name unique between runs, since the code is looked up by
     * it.
     */
    private static final String NAME = "页面车队" + System.nanoTime() % 1_000_000;
    private static String code;
    private static String afterAppend;
    private static String againAfterAppend;

    /**
     * Binds the single value; a statement not starting with lowercase "select" runs as an update,
     * and a query answers the first column of the first row or null.
     */
    private static String sql(String sql, String value) {
        return MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement(sql)) {
                ps.setString(1, value);
                if (!sql.startsWith("select"))
                    return String.valueOf(ps.executeUpdate());
                try (var rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    private static String list(String search, String agent) throws Exception {
        // Disable_=false and an empty affiliation filter list fleets in use of any affiliation.
        return TestHost.get("/forms/FrmDept?submit=search&Disable_=false&affiliated_type_=&SearchText_=" + search, agent).body();
    }

    /** Adds the fleet the other tests work on, as the add page's save button does. */
    @BeforeAll
    static void appendFleet() throws Exception {
        HttpResponse<String> res = TestHost.post("/forms/FrmDept.append",
                Map.of("opera", "append", "Name_", NAME, "affiliated_type_", "1", "Remark_", "测试"));
        // The save answers with a redirect, 302.
        assertEquals(302, res.statusCode(), res.body());
        code = sql("select Code_ from dept where Name_=?", NAME);
        assertEquals("1", sql("select affiliated_type_ from fpl_dept where dept_code_=?", code));
        // The first list after adding shows the success message, and the second must not; both are
        // kept for the append test.
        afterAppend = TestHost.get("/forms/FrmDept", TestHost.PC).body();
        againAfterAppend = TestHost.get("/forms/FrmDept", TestHost.PC).body();
    }

    @AfterAll
    static void cleanUp() {
        // Codes starting with the fleet's code, so its child fleets and its orders A and B go too.
        sql("delete from fpl_dept where dept_code_ like ?", code + "%");
        sql("delete from dept where Code_ like ?", code + "%");
        sql("delete from ObjType where Code_=?", code);
        sql("delete from ProcDeputeB where TBNo_ like ?", code + "%");
        sql("delete from ProcDeputeH where TBNo_ like ?", code + "%");
    }

    @Test
    void appendShowsItsMessageOnceAndRefusesAnEmptyName() throws Exception {
        assertTrue(afterAppend.contains("车队【" + NAME + "】添加成功！"), afterAppend);
        assertFalse(againAfterAppend.contains("添加成功"));
        String body = TestHost.post("/forms/FrmDept.append", Map.of("opera", "append", "Name_", "")).body();
        assertTrue(body.contains("车队名称不允许为空"), body);
        // a child corp of a group is sent back to the list with its message
        MysqlServer.call(conn -> conn.createStatement()
                .executeUpdate("insert into corp_options (CorpNo_, Code_, Value_) values ('164003', 'MyGroupCorpNo', '164001')"));
        try {
            TestHost.post("/forms/FrmDept.append", Map.of("opera", "append", "Name_", NAME + "集团"));
            // The refusal message appears on the list the add redirects to.
            body = TestHost.get("/forms/FrmDept", TestHost.PC).body();
        } finally {
            sql("delete from corp_options where Code_=?", "MyGroupCorpNo");
        }
        assertTrue(body.contains("请前往业务中心 164001 新增车队"), body);
        // No fleet was added under the refused name.
        assertEquals(null, sql("select Code_ from dept where Name_=?", NAME + "集团"));
    }

    @Test
    void listIsAGridOnPcAndCardsOnPhoneAndFollowsTheFilters() throws Exception {
        String pc = list(NAME, TestHost.PC);
        assertTrue(pc.contains("<table") && pc.contains("FrmDept.modify?code=" + code), pc);
        String phone = list(NAME, TestHost.PHONE);
        assertTrue(phone.contains("role=\"chunkBox\"") && phone.contains(NAME) && !phone.contains("<table"), phone);
        String disabled = TestHost.get("/forms/FrmDept?submit=search&Disable_=true&affiliated_type_=&SearchText_=" + NAME,
                TestHost.PC).body();
        // The name followed by < would be a cell's text; with Disable_=true the active fleet must
        // not show.
        assertFalse(disabled.contains(NAME + "<"), disabled);
        assertTrue(disabled.contains("找不到符合条件的数据"), disabled);
    }

    @Test
    void modifySavesTheFleet() throws Exception {
        // The edit page is opened before the save is posted, as a person would do.
        TestHost.get("/forms/FrmDept.modify?code=" + code, TestHost.PC);
        String body = TestHost.post("/forms/FrmDept.modify", Map.of("opera", "save", "code", code, "Name_", NAME,
                "contacts_", "张三", "phone_num_", "13800000000", "affiliated_type_", "0", "Remark_", "已改")).body();
        assertTrue(body.contains("【" + NAME + "】资料修改成功！"), body);
        assertEquals("已改", sql("select Remark_ from dept where Code_=?", code));
        assertEquals("张三", sql("select contacts_ from fpl_dept where dept_code_=?", code));
    }

    @Test
    void appendChildAddsFleetsOneLevelBelow() throws Exception {
        // a fleet of another branch whose code holds this one's in the middle is no child of it
        String other = "99" + code + "99";
        FrmCaptainManageTest.sql("insert into dept (CorpNo_, Code_, Name_) values ('164003', ?, ?)", other, NAME + "旁");
        try {
            for (int i = 1; i <= 2; i++) {
                // The parent is given on the opened page; the post carries no code.
                TestHost.get("/forms/FrmDept.appendChild?code=" + code, TestHost.PC);
                TestHost.post("/forms/FrmDept.appendChild", Map.of("opera", "save", "Name_", NAME + "子" + i, "affiliated_type_", "0"));
                // Children are numbered from 1001 below the parent: the first of code 123 is
                // 1231001, the second 1231002.
                assertEquals(code + (1000 + i), sql("select Code_ from dept where Name_=?", NAME + "子" + i));
            }
        } finally {
            sql("delete from dept where Code_=?", other);
        }
        // Opened without a code, the page shows the last child's success message.
        String body = TestHost.get("/forms/FrmDept.appendChild", TestHost.PC).body();
        assertTrue(body.contains("子车队【" + NAME + "子2】增加成功！"), body);
        body = TestHost.post("/forms/FrmDept.appendChild", Map.of("opera", "save", "Name_", NAME + "子1", "affiliated_type_", "0")).body();
        assertTrue(body.contains("部门名称 " + NAME + "子1 已经存在！"), body);
        // The refused duplicate left a single fleet with that name.
        assertEquals("1", sql("select count(*) from dept where Name_=?", NAME + "子1"));
    }

    /** The quotation export: the latest unit price of each part of the fleet's outsourcing orders, as an .xls file. */
    @Test
    void exportProcUpSendsTheLatestUnitPrices() throws Exception {
        // Two orders of the fleet, A and then B, dated later in the month.
        FrmCaptainManageTest.sql("insert into ProcDeputeH (CorpNo_,TBNo_,TBDate_,DeptCode_) values ('164003',?,'2026-01-05',?),"
                + "('164003',?,'2026-01-20',?)", code + "A", code, code + "B", code);
        // P1 is priced 2.5 on A and 3 on B; P2 only on B at 7.
        FrmCaptainManageTest.sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,Num_,OriUP_) values ('164003',?,1,'P1','C1',10,2.5),"
                + "('164003',?,1,'P1','C1',4,3),('164003',?,2,'P2','C1',1,7)", code + "A", code + "B", code + "B");
        // With deleteRepeatData each part appears once; the range covers both orders.
        HttpResponse<byte[]> res = TestHost.getBytes("/forms/FrmDept.exportProcUP?deptCode=" + code
                + "&TBDate_From=2026-01-01&TBDate_To=2026-01-31&deleteRepeatData=true&submit=search");
        assertEquals("application/vnd.ms-excel", res.headers().firstValue("Content-Type").orElse(""));
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(res.body())).getSheet(0);
        // Order number, part and unit price sit in columns 0, 3 and 9 of the header row.
        assertEquals(List.of("委外单号", "料号", "单价"), List.of(sheet.getCell(0, 0).getContents(),
                sheet.getCell(3, 0).getContents(), sheet.getCell(9, 0).getContents()));
        // P1 keeps B's later price 3, not A's 2.5, and P2 its 7.
        assertEquals(List.of("P1 3", "P2 7"), List.of(sheet.getCell(3, 1).getContents() + " " + sheet.getCell(9, 1).getContents(),
                sheet.getCell(3, 2).getContents() + " " + sheet.getCell(9, 2).getContents()));
        // Header plus one row per part.
        assertEquals(3, sheet.getRows());
    }
}

/*
 * Tests the customer cost-summary queue in two ways. One test pushes messages onto its Redis list
 * and polls while the host's consumer works them; the others call CusCostSummaryQueue.execute
 * directly and check at once. start seeds a customer and three expense lines in ChargeReimbursedB,
 * which the queue reads when turning a message into a t_cost_summary row. cleanUp deletes all
 * three tables' rows by the customer code.
 */
package com.sytenix.npl.tms.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.tms.queue.data.CusCostSummaryData;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;
import redis.clients.jedis.Jedis;

/** Expense lines approved and reversed through the queue's Redis list, as the host's consumer works them. */
class CusCostSummaryQueueTest {
    private static final String RUN = String.valueOf(System.nanoTime() % 1_000_000L);
    private static final String CUS = "Q" + RUN;
    private static IHandle handle;
    private static CusCostSummaryQueue queue;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
        queue = Application.getBean(CusCostSummaryQueue.class);
        MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("insert into cusinfo (CorpNo_, Code_, ShortName_) values (?, ?, '测试客户')")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, CUS);
                ps.executeUpdate();
            }
            return null;
        });
        line("ERA" + RUN, 1, "");
        line("ERA" + RUN, 2, "");
        line("ERB" + RUN, 1, "TCB" + RUN);
    }

    @AfterAll
    static void cleanUp() {
        MysqlServer.call(conn -> {
            for (String sql : List.of("delete from cusinfo where Code_=?", "delete from ChargeReimbursedB where CusNo_=?",
                    "delete from t_cost_summary where cus_code_=?")) {
                try (var ps = conn.prepareStatement(sql)) {
                    ps.setString(1, CUS);
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    private static void line(String tbNo, int it, String tcNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from ChargeReimbursedB where 1=0").open();
        query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", it)
                .setValue("TCNo_", tcNo).setValue("CusNo_", CUS).setValue("DriverNo_", "D1").setValue("CarNo_", "K1")
                .setValue("Remark_", "费用" + it);
        query.post();
    }

    /**
     * The amount is formatted with %s, so 999 is written as 999.0, which is still a JSON number.
     * In the tests below, status 1 approves and 0 reverses.
     */
    private static String message(String tb, String tbNo, int it, double amount, int status) {
        return String.format("{\"tb\":\"%s\",\"tbNo\":\"%s\",\"it\":%d,\"ym\":\"202401\",\"costAmount\":%s,\"status\":%d}", tb,
                tbNo, it, amount, status);
    }

    /**
     * Parses the message as the consumer would and runs it synchronously, bypassing Redis. The
     * boolean is the queue's own success result.
     */
    private static boolean execute(String json) {
        return queue.execute(handle, JsonTool.fromJson(json, CusCostSummaryData.class),
                new MessageProps(handle.getCorpNo(), handle.getUserCode()));
    }

    private static DataSet summary(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        // In "ER_"+RUN the underscore is LIKE's one-character wildcard, so one pattern covers this
        // run's ERA, ERB and ERX numbers. An empty tbNo matches every row of the customer.
        query.add("select * from t_cost_summary").addWhere().eq("cus_code_", CUS).like("tb_no_", tbNo, LinkOptionEnum.Left).build();
        return query.open();
    }

    @Test
    void approvalsAddAndReversalTakesOffThroughRedis() throws Exception {
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String data : List.of(message("ER", "ERX" + RUN, 1, 999, 1), message("ER", "ERA" + RUN, 1, 150, 1),
                    message("ER", "ERA" + RUN, 2, 80.5, 1), message("ER", "ERA" + RUN, 1, 150, 0)))
                jedis.rpush("CusCostSummaryQueue", String.format(
                        "{\"head\":{\"corp_no_\":\"%s\",\"user_code_\":\"%s\",\"data\":%s}}", handle.getCorpNo(),
                        handle.getUserCode(), data));
        }
        DataSet rows = summary("ER_" + RUN);
        // Polls every 100 ms for at most 100 tries, about ten seconds. It waits for the final 80.5
        // rather than any row, since a partial total such as 230.5 means the reversal is still
        // pending.
        for (int i = 0; i < 100 && (rows.eof() || rows.getDouble("cost_indirect_amount_") != 80.5); i++) {
            Thread.sleep(100);
            rows = summary("ER_" + RUN);
        }
        assertEquals(1, rows.size());
        assertEquals("ERA" + RUN, rows.getString("tb_no_"));
        assertEquals("ER", rows.getString("tb_"));
        assertEquals("测试客户", rows.getString("cus_name_"));
        assertEquals("D1", rows.getString("driver_code_"));
        assertEquals(80.5, rows.getDouble("cost_indirect_amount_"));
        assertEquals(0.0, rows.getDouble("cost_direct_amount_"));
    }

    @Test
    void lineWithDispatchIsDirectCostOfTheDispatch() {
        // A reversal takes off the amount it carries, not the approved one: 60 − 25 leaves 35.
        // That amount is booked as a direct cost on the row keyed by the dispatch number, with
        // type TC.
        assertTrue(execute(message("ER", "ERB" + RUN, 1, 60, 1)));
        assertTrue(execute(message("ER", "ERB" + RUN, 1, 25, 0)));
        DataSet rows = summary("TCB" + RUN);
        assertEquals(1, rows.size());
        assertEquals("TC", rows.getString("tb_"));
        assertEquals(35.0, rows.getDouble("cost_direct_amount_"));
        assertEquals(0.0, rows.getDouble("cost_indirect_amount_"));
    }

    @Test
    void incomeAndAdjustmentWithoutPluginChangeNothingAndUnknownTypeFails() {
        // Only the row count is compared. So this checks that TC and TZ messages add no summary
        // row, not that amounts stay unchanged; an unknown type makes execute return false.
        int before = summary("").size();
        for (String tb : List.of("TC", "TZ")) {
            assertTrue(execute(message(tb, "ERB" + RUN, 1, 500, 1)));
            assertTrue(execute(message(tb, "ERB" + RUN, 1, 500, 0)));
        }
        assertFalse(execute(message("XX", "ERB" + RUN, 1, 500, 1)));
        assertEquals(before, summary("").size());
    }
}

/*
 * Exercises the driver-grant services end to end over HTTP. Each call posts a head/body JSON to
 * TestHost and parses the reply into a DataSet. All grants belong to one user code that is unique
 * per run, which cleanUp deletes afterwards.
 */
package site.obvoro.common.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlServer;

/** Driver grants saved and read as the driver services call them, through /services. */
class SvrDriverResourceAuthTest {
    private static final String USER = "G" + System.nanoTime() % 100_000_000L;

    @AfterAll
    static void cleanUp() {
        MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("delete from driver_resource_auth where user_code_=?")) {
                ps.setString(1, USER);
                return ps.executeUpdate();
            }
        });
    }

    private static DataSet call(String sign, String json) throws Exception {
        return new DataSet().setJson(TestHost.service(sign, json).body());
    }

    @Test
    void batchSaveGrantsThenWithdrawsWithoutDoubling() throws Exception {
        String rows = ",\"body\":[{\"driver_no_\":\"D1\",\"identity_card_\":\"C1\"},{\"driver_no_\":\"D2\"}]}";
        assertTrue(call("SvrDriverResourceAuth.batchSave", "{\"head\":{\"user_code_\":\"" + USER + "\",\"status_\":1}" + rows).isOk());
        assertEquals(2, call("SvrDriverResourceAuth.list", "{\"head\":{\"user_code_\":\"" + USER + "\",\"status_\":1},\"body\":[]}").size());

        // Status 0 in the head withdraws the listed drivers. The later search by card C1 finds D1
        // with status 0, so the withdrawal updates the granted row rather than adding a second
        // one.
        String withdraw = "{\"head\":{\"user_code_\":\"" + USER + "\",\"status_\":0},\"body\":[{\"driver_no_\":\"D1\"}]}";
        assertTrue(call("SvrDriverResourceAuth.batchSave", withdraw).isOk());
        DataSet granted = call("SvrDriverResourceAuth.search", "{\"head\":{\"user_code_\":\"" + USER + "\",\"status_\":1},\"body\":[]}");
        assertEquals(1, granted.size());
        assertEquals("D2", granted.getString("driver_no_"));
        DataSet byCard = call("SvrDriverResourceAuth.search", "{\"head\":{\"identity_card_\":\"C1\",\"user_code_\":\"" + USER + "\"},\"body\":[]}");
        assertEquals("0", byCard.getString("status_"));

        // A body row without driver_no_ is refused with this message, even when it carries an
        // identity card.
        assertEquals("司机编号不能为空", call("SvrDriverResourceAuth.batchSave",
                "{\"head\":{\"user_code_\":\"" + USER + "\",\"status_\":1},\"body\":[{\"identity_card_\":\"C3\"}]}").message());
    }
}

/*
 * Covers the vehicle-registration services against a live database. The tests seed rows with SQL
 * or MysqlQuery, call a service in process through its sign's callLocal or over HTTP through
 * TestHost.service, and then check the reply or re-read the table. All tests share the handle made
 * in start, so Application.startContext must run before LocalSession.signedIn. The plates, corp
 * numbers, driver code and names the tests write all end with RUN, so cleanUp removes them with
 * LIKE patterns instead of tracking each row.
 */
package com.sytenix.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.TestHost;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;

/** Vehicles changed and looked up through the signs and the /services endpoint, against the real MariaDB. */
class SvrPCarRegistrationBaseTest {
    /**
     * Adding 100000 and cutting off the leading digit keeps a non-negative remainder zero-padded
     * to five digits: 42 becomes 100042 and then "00042".
     */
    static final String RUN = String.valueOf(System.nanoTime() % 100_000L + 100_000L).substring(1);
    static final String PLATE = "闽T" + RUN;
    static IHandle handle;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    @AfterAll
    static void cleanUp() {
        // The corp_options rows are matched by CorpNo_, which ends in RUN for both the 8… corp and
        // the 9… group. The userinfo_open_auth row is removed in the finally block of its own
        // test.
        for (String text : List.of("delete from p_car_registration where car_num_ like ?",
                "delete from p_driver_binding_record where driver_user_code_ like ?", "delete from car_resource_auth where car_num_ like ?",
                "delete from corp_options where CorpNo_ like ?", "delete from p_car_type where name_ like ?", "delete from category where name_ like ?"))
            sql(text, "%" + RUN);
    }

    /**
     * Parameters bind to the placeholders in order, with JDBC indexes starting at 1.
     * Try-with-resources closes the statement even when executeUpdate throws.
     */
    static void sql(String text, Object... params) {
        MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement(text)) {
                for (int i = 0; i < params.length; i++)
                    ps.setObject(i + 1, params[i]);
                return ps.executeUpdate();
            }
        });
    }

    static String insertCar(String corpNo, String carNum) {
        // The car number is the corp number followed by the plate without its first character. For
        // example, corp 123456 with plate 闽T00042 gives 123456T00042, so the same plate in another
        // corp gets a distinct car number.
        String carNo = corpNo + carNum.substring(1);
        MysqlQuery query = new MysqlQuery(handle);
        // The where 1=0 query returns no rows but does carry the table's columns, so the append
        // and post below insert exactly one row.
        query.add("select * from %s where 1=0", "p_car_registration");
        query.open();
        query.append().setValue("corp_no_", corpNo).setValue("car_no_", carNo).setValue("car_num_", carNum)
                .setValue("status_", 2).setValue("affiliated_type_", 1);
        query.post();
        return carNo;
    }

    static DataRow car(String corpNo, String carNum) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        query.addWhere().eq("corp_no_", corpNo).eq("car_num_", carNum).build();
        return query.openReadonly().current();
    }

    @Test
    void modifyFindsThePlateInAnyCaseAndRefusesBadOrUnknownPlates() {
        insertCar(handle.getCorpNo(), PLATE);
        sql("update p_car_registration set sort_=5 where car_num_=?", PLATE);
        // The plate is sent with surrounding spaces and a lower-case letter, so the test expects
        // modify to trim and upper-case it before the lookup. gps_platform_ is sent as the code
        // "1" and is expected back as its platform name.
        ServiceSign svr = FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, DataRow.of("car_num_",
                " " + PLATE.replace("T", "t") + " ", "plate_name_", "张三", "affiliated_type_", 0, "gps_platform_", "1", "total_mass_", 18.5));
        assertTrue(svr.isOk(), svr.message());
        DataRow row = car(handle.getCorpNo(), PLATE);
        assertEquals("张三", row.getString("plate_name_"));
        assertEquals(0, row.getInt("affiliated_type_"));
        assertEquals("省级监管平台", row.getString("gps_platform_"));
        assertEquals(18.5, row.getDouble("total_mass_"));
        assertEquals(5, row.getInt("sort_"), "a modify that leaves out the sort keeps it");

        assertEquals("车牌号省份简称 X 有误，请核对车牌号并修改",
                FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, DataRow.of("car_num_", "XT" + RUN)).message());
        assertEquals(handle.getCorpNo() + " 没有车牌号为 闽U" + RUN + " 的车辆",
                FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, DataRow.of("car_num_", "闽U" + RUN)).message());
    }

    @Test
    void searchNamesTypesAndShowsOnlyGrantedCarsWhenCarAssignmentIsOn() throws Exception {
        String carType = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "牵引车" + RUN)).elseThrow().getString("code_");
        insertCar(handle.getCorpNo(), "闽Q" + RUN);
        insertCar(handle.getCorpNo(), "闽P" + RUN);
        sql("update p_car_registration set car_type_=?, car_energy_type_='21001' where car_num_ like ?", carType, "%" + RUN);
        // Both cars share the suffix, but only the Q car contains "Q"+RUN, so one row is expected.
        DataSet cars = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of("car_num_like_", "Q" + RUN)).elseThrow();
        assertEquals(1, cars.size());
        assertEquals("牵引车" + RUN, cars.getString("car_type__name"));
        assertEquals("柴油", cars.getString("car_energy_type__name"));

        DataSet grant = new DataSet();
        grant.head().setValue("status_", 1).setValue("user_code_", handle.getUserCode());
        grant.append().setValue("car_num_", "闽P" + RUN);
        assertTrue(AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, grant).isOk());
        sql("insert into userinfo_open_auth (CorpNo_, UserCode_, CarAssignAuth_) values (?, ?, 1)", handle.getCorpNo(), handle.getUserCode());
        // The user's ResourceAuthUtils form is cached in MemoryBuffer. Dropping it makes the next
        // search read the switch just inserted rather than a stale copy.
        MemoryBuffer.delete(BufferType.getUserForm, handle.getUserCode(), "ResourceAuthUtils");
        try {
            cars = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of("car_num_like_", RUN)).elseThrow();
            assertEquals(List.of("闽P" + RUN), cars.records().stream().map(row -> row.getString("car_num_")).toList());
        } finally {
            // This runs whether or not the assertion passed. It turns assignment off and clears
            // the cache again, so later tests see the corp's cars unrestricted.
            sql("delete from userinfo_open_auth where CorpNo_=? and UserCode_=?", handle.getCorpNo(), handle.getUserCode());
            MemoryBuffer.delete(BufferType.getUserForm, handle.getUserCode(), "ResourceAuthUtils");
        }
    }

    @Test
    void subBaseSearchKeepsTheDriversCurrentBindingsOutsideBusinessCenterGroups() throws Exception {
        String plate = "闽S" + RUN, driver = "D" + RUN, group = "9" + RUN;
        String own = insertCar(handle.getCorpNo(), plate);
        // The same plate is registered in three corps: the test's own, corp 8…, which joins a
        // business-center group below, and corp 7…, which gets no driver binding.
        String grouped = insertCar("8" + RUN, plate);
        insertCar("7" + RUN, plate);
        String binding = "insert into p_driver_binding_record (corp_no_, car_no_, driver_user_code_, binding_status_, current_binding_) values (?, ?, ?, 1, 1)";
        sql(binding, handle.getCorpNo(), own, driver);
        sql(binding, "8" + RUN, grouped, driver);
        sql("insert into corp_options (CorpNo_, Code_, Value_) values (?, 'MyGroupCorpNo', ?)", "8" + RUN, group);
        sql("insert into corp_options (CorpNo_, Code_, Value_) values (?, 'EnableBusiCenterMode', 'on')", group);
        String json = TestHost.service("SvrPCarRegistrationSubBaseSearch",
                "{\"head\":{\"car_num_\":\"" + plate + "\",\"driver_user_code_\":\"" + driver + "\"},\"body\":[]}").body();
        DataSet cars = new DataSet().setJson(json);
        assertTrue(cars.isOk(), json);
        // Only the own corp's car is expected. Corp 8…'s binding lies in a business-center group,
        // and corp 7… has no binding at all.
        assertEquals(1, cars.size(), json);
        assertEquals(own, cars.getString("car_no_"));
    }

    @Test
    void carAndEnergyTypesAreMadeOnceByName() throws Exception {
        // Both services get the same name, and the same code must come back, so the second call
        // reuses the type instead of making another.
        String first = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "厢车" + RUN)).elseThrow().getString("code_");
        assertEquals(first, FplServices.SvrCarTypeBase.append.callLocal(handle, DataRow.of("name_", "厢车" + RUN, "enable_", true))
                .elseThrow().getString("code_"));
        assertEquals("厢车" + RUN, FplServices.SvrCarType.downloadCarType.callLocal(handle, DataRow.of("code_", first))
                .elseThrow().getString("name_"));

        DataRow energy = DataRow.of("parent_code_", 2, "name_", "甲醇" + RUN);
        String code = FplServices.SvrCategory.append.callLocal(handle, energy).elseThrow().getString("code_");
        assertEquals(code, FplServices.SvrCategory.getCategoryByName.callLocal(handle, energy).elseThrow().getString("code_"));
        // This lists the category codes of the corp named in the query. locate scans them and
        // gives false when none equals the new code.
        DataSet common = new MysqlQuery(handle).add("select code_ from %s where corp_no_='000000'", "category").openReadonly();
        assertFalse(common.locate("code_", code), "a corp's energy type does not take the code of a common one");
    }
}

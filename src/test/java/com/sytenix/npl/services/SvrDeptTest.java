/*
 * Tests department (fleet) creation and modification by calling the department signs locally, then
 * checks the dept, fpl_dept and p_car_captain_info tables directly. The last test instead goes
 * through the services endpoint. Every row a test creates carries the RUN digits, and each
 * department code is recorded in codes so that cleanUp can delete it afterwards. Captains are
 * inserted directly with an empty fleet, so the tests can watch append and modify bind and unbind
 * them.
 */
package com.sytenix.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.sign.FplServices;

/** Fleets appended and modified through the signs that FrmDept calls, against the real MariaDB. */
class SvrDeptTest {
    /**
     * Up to nine digits of the clock. Their first seven digits tag the captain and user codes made
     * by this run.
     */
    private static final String RUN = String.valueOf(System.nanoTime() % 1_000_000_000L);
    /**
     * Collects the values that cleanUp feeds to each LIKE delete: every department code from
     * append, plus one captain pattern added at the end.
     */
    private static final List<String> codes = new ArrayList<>();
    private static IHandle handle;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    @AfterAll
    static void cleanUp() {
        // "T" plus the seven RUN digits plus "%" matches every captain code that captain() builds,
        // so those rows go without being listed one by one.
        codes.add("T" + RUN.substring(0, 7) + "%");
        MysqlServer.call(conn -> {
            // Each statement runs once per collected value, so a department code also clears rows
            // in the other tables whose column holds that code, such as staff whose DeptCode_ is
            // the code.
            for (String sql : List.of("delete from dept where Code_ like ?", "delete from fpl_dept where dept_code_ like ?",
                    "delete from ObjType where Code_ like ?", "delete from userinfo where DeptCode_ like ?", "delete from p_car_captain_info where captain_user_code_ like ?")) {
                try (var ps = conn.prepareStatement(sql)) {
                    for (String code : codes) {
                        ps.setString(1, code);
                        ps.executeUpdate();
                    }
                }
            }
            // The callback must return a value, and the deletes have nothing to report.
            return null;
        });
    }

    /**
     * An empty "where 1=0" select gives the table's columns with no rows. This lets append/post
     * insert a captain with an empty fleet_num_code_ for the services to bind later.
     */
    private static String captain(String suffix) {
        String code = "T" + RUN.substring(0, 7) + suffix;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", "p_car_captain_info");
        query.open();
        query.append().setValue("corp_no_", handle.getCorpNo()).setValue("captain_user_code_", code)
                .setValue("captain_name_", "队长" + suffix).setValue("fleet_num_code_", "");
        query.post();
        return code;
    }

    private static String fleetOf(String captainCode) {
        // Answers "" when the captain's fleet code is empty, so an unbound captain compares equal
        // to "".
        return EntityOne.open(handle, CarCaptainInfoEntity.class, captainCode).get().getFleet_num_code_().orElse("");
    }

    /**
     * Adds a fleet (fleet_ true, affiliated_type_ 1) bound to captainCode. elseThrow makes a
     * failed append fail the test, and the new code is kept for cleanUp.
     */
    private static String append(String name, String captainCode) throws Exception {
        ServiceSign svr = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", name, "Depute_", false,
                "fleet_", true, "affiliated_type_", 1, "captain_user_code_", captainCode));
        String code = svr.elseThrow().getString("Code_");
        codes.add(code);
        return code;
    }

    @Test
    void appendMakesCodeDeptAndFleet() throws Exception {
        String captain = captain("1");
        String code = append("测试车队" + RUN, captain);
        // A new department code is expected to be eight characters beginning with 1005.
        assertEquals(8, code.length());
        assertTrue(code.startsWith("1005"));
        assertEquals("测试车队" + RUN, EntityOne.open(handle, DeptEntity.class, code).get().getName_());
        DataRow fleet = EntityOne.open(handle, FplDeptEntity.class, code).dataSet().current();
        assertTrue(fleet.getBoolean("fleet_"));
        assertEquals(1, fleet.getInt("affiliated_type_"));
        // Appending with a captain writes the new department code into that captain's
        // fleet_num_code_.
        assertEquals(code, fleetOf(captain));

        // No captain is given here, and the empty name is refused before anything is written.
        ServiceSign empty = FplServices.SvrDeptBase.append.callLocal(handle,
                DataRow.of("Name_", "", "Depute_", false, "fleet_", true));
        assertTrue(empty.isFail());
        assertEquals("部门名称 不允许为空", empty.message());
    }

    @Test
    void modifyMovesCaptainBinding() throws Exception {
        String first = captain("2");
        String second = captain("3");
        // The fleet starts out bound to the first captain. The modify below names the second
        // captain instead.
        String code = append("改名车队" + RUN, first);
        DataRow head = DataRow.of("Code_", code, "Name_", "新名车队" + RUN, "Disable_", false, "fleet_", true,
                "contacts_", "张三", "captain_user_code_", second);
        assertTrue(FplServices.SvrDeptBase.modify.callLocal(handle, head).isOk());
        assertEquals("新名车队" + RUN, EntityOne.open(handle, DeptEntity.class, code).get().getName_());
        assertEquals(code, fleetOf(second));
        // The replaced captain's binding is cleared to "".
        assertEquals("", fleetOf(first));

        // The same head is sent again with no captain. The binding is dropped, while contacts_
        // from the first modify stays.
        head.setValue("captain_user_code_", "");
        assertTrue(FplServices.SvrDeptBase.modify.callLocal(handle, head).isOk());
        assertEquals("", fleetOf(second));
        assertEquals("张三", EntityOne.open(handle, FplDeptEntity.class, code).dataSet().getString("contacts_"));
    }

    @Test
    void searchStaffThroughTheServicesEndpointNamesTheDeptPath() throws Exception {
        // An empty captain code makes a fleet with no captain bound.
        String parent = append("人员车队" + RUN, "");
        MysqlServer.call(conn -> {
            // The staff row is inserted straight into userinfo under the new department. cleanUp
            // removes it through the department code in codes.
            try (var ps = conn.prepareStatement("insert into userinfo (CorpNo_, Code_, Name_, DeptCode_) values (?, ?, ?, ?)")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, "U" + RUN.substring(0, 7));
                ps.setString(3, "司机甲");
                ps.setString(4, parent);
                return ps.executeUpdate();
            }
        });
        // Goes through the HTTP services endpoint with the department in head and an empty body,
        // then parses the JSON answer.
        String json = com.sytenix.npl.TestHost.service("SvrDept.searchStaff",
                "{\"head\":{\"DeptCode_\":\"" + parent + "\"},\"body\":[]}").body();
        cn.cerc.db.core.DataSet staff = new cn.cerc.db.core.DataSet().setJson(json);
        assertTrue(staff.isOk(), json);
        assertEquals(1, staff.size(), json);
        assertEquals("司机甲", staff.getString("Name_"));
        // DeptName_ holds the department path with names joined by ">", beginning at "总公司".
        assertEquals("总公司>人员车队" + RUN, staff.getString("DeptName_"));
    }
}

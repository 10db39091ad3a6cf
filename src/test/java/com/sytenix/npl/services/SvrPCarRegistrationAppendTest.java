/*
 * Tests vehicle registration through the append sign, reusing the run tag, handle, setup and
 * cleanup of SvrPCarRegistrationBaseTest. One test adds a vehicle with a messy plate, checks the
 * stored row and the current user's car_resource_auth grant, then checks refusals for a bad
 * province, an empty plate and a duplicate.
 */
package com.sytenix.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.common.sign.FplServices;

/** Vehicles added through the sign that the vehicle page and other servers call. */
class SvrPCarRegistrationAppendTest {
    static final String RUN = SvrPCarRegistrationBaseTest.RUN;
    static IHandle handle;

    @BeforeAll
    static void start() {
        SvrPCarRegistrationBaseTest.start();
        handle = SvrPCarRegistrationBaseTest.handle;
    }

    @AfterAll
    static void cleanUp() {
        SvrPCarRegistrationBaseTest.cleanUp();
    }

    /**
     * fields are alternating names and values for DataRow.of. car_num_ is set afterwards, so it
     * replaces any car_num_ passed in fields.
     */
    static ServiceSign append(String carNum, Object... fields) {
        return FplServices.SvrPCarRegistrationBase.append.callLocal(handle, DataRow.of(fields).setValue("car_num_", carNum));
    }

    @Test
    void appendWritesTheVehicleAndItsGrantAndRefusesBadPlates() {
        String plate = "闽R" + RUN;
        // The plate is sent lower-cased and padded with spaces, and it is later found under the
        // upper-case plate with no spaces.
        ServiceSign svr = append(" " + plate.toLowerCase() + " ", "plate_name_", "李四");
        assertTrue(svr.isOk(), svr.message());
        DataRow row = SvrPCarRegistrationBaseTest.car(handle.getCorpNo(), plate);
        assertEquals("李四", row.getString("plate_name_"));
        // The new vehicle number is expected to be 13 characters.
        assertEquals(13, row.getString("car_no_").length());
        // Joins status_, affiliated_type_, vehicle_fabric_ and acquisition_status_ so all four
        // defaults are checked in one comparison.
        assertEquals("2 1 0 3", String.join(" ", row.getString("status_"), row.getString("affiliated_type_"),
                row.getString("vehicle_fabric_"), row.getString("acquisition_status_")));
        // The append also grants the current user the vehicle, with status 1.
        MysqlQuery grant = new MysqlQuery(handle);
        grant.add("select status_ from %s", "car_resource_auth");
        grant.addWhere().eq("user_code_", handle.getUserCode()).eq("car_num_", plate).build();
        assertEquals(1, grant.openReadonly().getInt("status_"));

        assertEquals("车牌号省份简称 Z 有误，请核对车牌号并修改", append("ZR" + RUN).message());
        assertEquals("车牌号 不允许为空", append("").message());
        // This duplicate check relies on the first append in this test having stored the plate.
        assertEquals(handle.getCorpNo() + " 已存在车牌号为 " + plate + " 的车辆", append(plate).message());
    }
}

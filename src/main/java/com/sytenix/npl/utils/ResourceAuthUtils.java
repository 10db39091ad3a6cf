/*
 * Applies per-user resource authorization to customer, vehicle, captain and driver data. Every
 * path starts with getUserOpenAuth, which reads the user's switches from a per-user MemoryBuffer,
 * or downloads them from the central server and caches them there. When a switch is off, the data
 * is left as it is. The hook methods fetch the user's authorized list from a local service and
 * delete rows of the caller's DataSet whose key is missing from that list. getAuthCarList and
 * getAuthDriverList return the authorized keys instead of filtering.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;

import site.obvoro.common.admin.entity.CarResourceAuthEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.UserInfoOpenAuthEntity;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.crm.entity.Cussales;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.PdmServices;
import site.obvoro.csp.api.ApiUserInfoOpenAuthDownload;
import site.obvoro.csp.api.CspServer;

/**
 * @fileName  ResourceAuthUtils.java
 * @description: 资源授权相关工具类
 **/
public class ResourceAuthUtils {

    // 钩子 - 过滤前端未授权客户数据
    public static void hookUnauthorizedCus(IHandle handle, DataSet dataSet, String field) {
        if (!getUserOpenAuth(handle).getCusAssignAuth_()) return; // 判断是否开启了客户授权功能,没有开启，则不控制
        // 获取授权客户
        DataSet sales = PdmServices.SvrCusSales.getCusBySalesCode
                .callLocal(handle, DataRow.of(
                        "SalesCode_", handle.getUserCode(),
                        "Status_", Cussales.CusSalesStatus.已授权.ordinal()
                )).dataOut();
        // Rows whose key field is empty are kept. If the authorized list is empty, every row that
        // has a key is deleted. The caller's DataSet is changed in place.
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.current().hasValue(field)) {
                if (!sales.locate("cus_code_", dataSet.getString(field))) {
                    dataSet.delete();
                }
            }
        }
    }

    // 钩子 - 过滤前端未授权车辆数据
    public static void hookUnauthorizedCar(IHandle handle, DataSet dataSet, String field) {
        if (!getUserOpenAuth(handle).getCarAssignAuth_()) return; // 判断是否开启了车辆授权功能,没有开启，则不控制
        // Vehicle rows are matched on car_num_ in the authorized list.
        DataSet carAuth = AdminServices.SvrCarResourceAuthBase.list
                .callLocal(handle, DataRow.of(
                        "user_code_", handle.getUserCode(),
                        "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
                )).dataOut();
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.current().hasValue(field)) {
                if (!carAuth.locate("car_num_", dataSet.getString(field))) {
                    dataSet.delete();
                }
            }
        }
    }

    // 钩子 - 过滤前端未授权驾驶队长数据
    public static void hookUnauthorizedCaptain(IHandle handle, DataSet dataSet, String field) {
        if (!getUserOpenAuth(handle).getCaptainAssignAuth_()) return; // 判断是否开启了队长授权功能,没有开启，则不控制
        // Captain rows are matched on captain_user_code_; the status filter uses the ordinal from
        // CarResourceAuthEntity.CarResourceStatus.
        DataSet carAuth = FplServices.SvrCaptainResourceAuth.list
                .callLocal(handle, DataRow.of(
                        "user_code_", handle.getUserCode(),
                        "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
                )).dataOut();
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.current().hasValue(field)) {
                if (!carAuth.locate("captain_user_code_", dataSet.getString(field))) {
                    dataSet.delete();
                }
            }
        }
    }

    // 钩子 - 过滤前端未授权司机数据
    public static void hookUnauthorizedDriver(IHandle handle, DataSet dataSet) {
        // The key column is fixed to driver_no_ here, unlike the other hooks, which take the field
        // name as a parameter.
        if (!getUserOpenAuth(handle).getDriverAssignAuth_()) return; // 判断是否开启了司机授权功能,没有开启，则不控制
        DataSet captainAuth = AdminServices.SvrDriverResourceAuth.list
                .callLocal(handle, DataRow.of(
                        "user_code_", handle.getUserCode(),
                        "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
                )).dataOut();
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.current().hasValue("driver_no_")) {
                if (!captainAuth.locate("driver_no_", dataSet.getString("driver_no_"))) {
                    dataSet.delete();
                }
            }
        }
    }

    // 获取用户开户资源授权条件
    public static UserInfoOpenAuthEntity getUserOpenAuth(IHandle handle) {
        // The buffer entry is keyed by user code and this class's name; try-with-resources closes
        // it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, handle.getUserCode(), ResourceAuthUtils.class.getSimpleName())) {
            DataRow userAuth;
            // While the entry is present, the cached JSON is used and the server is not asked
            // again.
            if (buff.hasValue("userAuth")) {
                userAuth = new DataRow();
                userAuth.setJson(buff.getString("userAuth"));
            } else {
                userAuth = CspServer.target(ApiUserInfoOpenAuthDownload.class)
                        .execute(handle, DataRow.of("user_code_", handle.getUserCode()).toDataSet()).head();
                // The downloaded head row is cached whether or not it contains user_code_.
                buff.setValue("userAuth", userAuth.json());
            }

            // A row without user_code_ means the user has no settings; the default entity returned
            // carries only the corp number and user code.
            if (!userAuth.hasValue("user_code_")) {
                // 未找到授权设置时返回默认对象
                UserInfoOpenAuthEntity userInfo = new UserInfoOpenAuthEntity();
                userInfo.setCorpNo_(handle.getCorpNo());
                userInfo.setUserCode_(handle.getUserCode());
                return userInfo;
            } else {
                return userAuth.asEntity(UserInfoOpenAuthEntity.class);
            }
        }
    }

    @Description("获取授权车辆列表")
    public static List<String> getAuthCarList(IHandle handle) {
        List<String> list = new ArrayList<>();
        // When the switch is off, an empty list is returned. When it is on but nothing is
        // authorized, the list holds the single value "default", so callers can tell these two
        // cases apart.
        if (getUserOpenAuth(handle).getCarAssignAuth_()) {
            DataSet carAuth = AdminServices.SvrCarResourceAuthBase.list
                    .callLocal(handle, DataRow.of(
                            "user_code_", handle.getUserCode(),
                            "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
                    )).dataOut();
            if (carAuth.eof()) {
                list.add("default");
            } else {
                // Stream.toList gives an unmodifiable list, while the other paths return a mutable
                // ArrayList.
                list = carAuth.records().stream().map(item -> item.getString("car_num_")).toList();
            }
        }
        return list;
    }

    @Description("获取授权司机列表")
    public static List<String> getAuthDriverList(IHandle handle) {
        List<String> list = new ArrayList<>();
        if (getUserOpenAuth(handle).getDriverAssignAuth_()) {
            DataSet driverAuth = AdminServices.SvrDriverResourceAuth.list
                    .callLocal(handle, DataRow.of(
                            "user_code_", handle.getUserCode(),
                            "status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal()
                    )).dataOut();
            if (driverAuth.eof()) {
                list.add("default");
            } else {
                // Uses the same rules as the car list, but with driver_no_ values and
                // DriverResourceStatus.已授权 as the filter.
                list = driverAuth.records().stream().map(item -> item.getString("driver_no_")).toList();
            }
        }
        return list;
    }
}

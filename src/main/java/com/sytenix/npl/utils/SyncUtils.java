/*
 * Maps car-type, energy-type and fleet codes from one corporation to another, and copies driver,
 * car, attachment and binding data into captain corporations. Each mapping turns the source code
 * into a name, looks that name up in the target, and adds it there when it is missing. Each lookup
 * takes one of three routes: a local service call when the handle's own corp is the one addressed,
 * the DplServer API when the corp number is "220701", and otherwise a remote call through a
 * RemoteToken. syncDriverCarToAllCaptain calls syncDriverCarToSingleCaptain for each bound
 * captain, and that method uses supplementEnclosure, getCategoryCode, getFleetCode and
 * syncEnclosure inside one Transaction. The change* methods repeat the name mapping with fixed
 * defaults and no transaction.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.RemoteHandle;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.entity.PDriverBindingRecordEntity;
import com.sytenix.npl.services.SvrPCarRegistration;
import com.obs.services.internal.ServiceException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.sign.FplServices;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.car.ApiCarType;
import site.obvoro.dpl.api.car.ApiCarTypeAppend;
import site.obvoro.dpl.api.category.ApiCategory;
import site.obvoro.dpl.api.category.ApiCategoryAppend;
import site.obvoro.dpl.api.dept.ApiDept;
import site.obvoro.dpl.api.dept.ApiDeptAppend;
import site.obvoro.dpl.api.driver.ApiTruckDriverInfoSearch;
import site.obvoro.dpl.api.enclosure.ApiTruckEnclosureSyncData;

/**
 * Only static helpers; the one shared field is the logger, so calls share no mutable state.
 */
public class SyncUtils {

    /**
     * Used only to log the two cases where syncDriverCarToSingleCaptain decides not to create a
     * binding.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncUtils.class);

    /**
     * 获取平台的对应类别代码,不存在自动新增
     *
     */
    public static String getCategoryCode(IHandle handle, String categoryCode,
                                         CategoryEntity.CategoryType type, String sourceCorpNo,
                                         String targetCorpNo, String carNum) throws DataException {
        // A null or empty code returns null. A category type that no branch handles, or an append
        // that yields no row, falls through to the final "" instead, so callers can get either
        // value.
        if (Utils.isEmpty(categoryCode)) {
            return null;
        } else if (type == CategoryEntity.CategoryType.车辆类型) {
            return getCarTypeCode(handle, carNum, categoryCode, sourceCorpNo, targetCorpNo);
        } else if (type == CategoryEntity.CategoryType.车辆能源类型) {
            ApiCategory categoryCall = DplServer.target(ApiCategory.class);
            // Fallback name, "diesel", kept when the source has no row for the code and the code
            // is not made purely of Chinese characters.
            String cateName = Lang.as("柴油");
            DataRow codeRow = DataRow.of("code_", categoryCode);
            // Source side: the code is turned into a name through the local service, the API for
            // corp 220701, or the remote service. All three branches apply the same fallback
            // rules.
            if (handle.getCorpNo().equals(sourceCorpNo)) {
                ServiceSign categorySvr = FplServices.SvrCategory.download.callLocal(handle, codeRow);
                if (!categorySvr.dataOut().eof()) {
                    cateName = categorySvr.dataOut().getString("name_");
                } else {
                    // The pattern accepts only characters from U+4E00 to U+9FA5, so an unknown
                    // code that is already a Chinese name is used as the name itself. For example,
                    // "电动" becomes the name "电动", while "E01" keeps the "柴油" default.
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        cateName = categoryCode;
                    }
                }
            } else if ("220701".equals(sourceCorpNo)) {
                // On the API route the download result is read directly; eof alone decides whether
                // the fallback applies.
                DataSet categorySet = categoryCall.download(handle, codeRow.toDataSet());
                if (!categorySet.eof()) {
                    cateName = categorySet.getString("name_");
                } else {
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        cateName = categoryCode;
                    }
                }
            } else {
                ServiceSign categorySvr = FplServices.SvrCategory.download.callRemote(new RemoteToken(handle, sourceCorpNo),
                        codeRow);
                if (!categorySvr.dataOut().eof()) {
                    cateName = categorySvr.dataOut().getString("name_");
                } else {
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        cateName = categoryCode;
                    }
                }
            }

            // The lookup and any append both carry the energy-type parent code, so only a category
            // under that parent with the same name counts as a match.
            DataRow nameRow = DataRow.of("parent_code_", type.getCode(), "name_", cateName);
            DataSet platData;
            // Target lookup order: the handle's own corp first, then corp 220701 through the API,
            // then the remote call.
            if (handle.getCorpNo().equals(targetCorpNo)) {
                platData = FplServices.SvrCategory.getCategoryByName.callLocal(handle, nameRow).elseThrow();
            } else if ("220701".equals(targetCorpNo)) {
                platData = categoryCall.getCategoryByName(handle, nameRow.toDataSet());
                if (platData.isFail()) {
                    throw new ServiceExecuteException(platData.message());
                }
            } else {
                platData = FplServices.SvrCategory.getCategoryByName.callRemote(new RemoteToken(handle, targetCorpNo), nameRow)
                        .elseThrow();
            }

            // A name match returns the existing target code_ and nothing is added.
            if (!platData.eof()) {
                return platData.getString("code_");
            } else {
                // 平台不存在则需要新增一条记录
                DataSet appendData;

                // When business-center mode is on and the handle is a service center, syncAppend
                // runs locally whatever targetCorpNo is. This test comes before the corp-based
                // routes, which are checked in a different order than in the lookup above.
                if (EnableBusiCenterMode.isOn(handle) && ObvoroCommon.isServiceCenter(handle)) {
                    appendData = FplServices.SvrCategory.syncAppend.callLocal(handle, nameRow).elseThrow();
                } else if ("220701".equals(targetCorpNo)) {
                    appendData = categoryCall.append(handle, nameRow.toDataSet());
                    if (appendData.isFail()) {
                        throw new ServiceExecuteException(appendData.message());
                    }
                } else if (handle.getCorpNo().equals(targetCorpNo)) {
                    appendData = FplServices.SvrCategory.append.callLocal(handle, nameRow).elseThrow();
                } else {
                    appendData = FplServices.SvrCategory.append.callRemote(new RemoteToken(handle, targetCorpNo), nameRow).elseThrow();
                }

                // An append that returns no rows leaves the method to end with "".
                if (!appendData.eof()) {
                    return appendData.getString("code_");
                }
            }
        }
        return "";
    }

    /**
     * Works like the energy-type branch of getCategoryCode, but uses the car-type services and
     * matches on name_ alone, with no parent code. It returns the target code_ of an existing or
     * newly appended car type, and "" when the append yields no row.
     */
    private static String getCarTypeCode(IHandle handle, String carNum, String categoryCode,
                                         String sourceCorpNo, String targetCorpNo) throws DataException {
        DataRow codeRow = DataRow.of("code_", categoryCode);
        // Fallback name, "unknown vehicle type", used when the source has no row and the code is
        // not all Chinese characters.
        String name = Lang.as("未知车辆类型");
        ApiCarType carTypeCall = DplServer.target(ApiCarType.class);
        if (handle.getCorpNo().equals(sourceCorpNo)) {
            ServiceSign categorySvr = FplServices.SvrCarType.download.callLocal(handle, codeRow);
            if (!categorySvr.dataOut().eof()) {
                name = categorySvr.dataOut().getString("name_");
            } else {
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        } else if ("220701".equals(sourceCorpNo)) {
            DataSet categorySet = carTypeCall.download(handle, codeRow.toDataSet());
            if (!categorySet.eof()) {
                name = categorySet.getString("name_");
            } else {
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        } else {
            ServiceSign categorySvr = FplServices.SvrCarType.download.callRemote(new RemoteToken(handle, sourceCorpNo),
                    codeRow);
            if (!categorySvr.dataOut().eof()) {
                name = categorySvr.dataOut().getString("name_");
            } else {
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        }

        DataSet platData;
        if (handle.getCorpNo().equals(targetCorpNo)) {
            // The target lookup goes by name only. A car type that already exists with the same
            // name is reused instead of being duplicated.
            platData = FplServices.SvrCarType.downloadByName.callLocal(handle, DataRow.of("name_", name)).elseThrow();
        } else if ("220701".equals(targetCorpNo)) {
            platData = carTypeCall.downloadByName(handle, DataRow.of("name_", name).toDataSet());
            if (platData.isFail()) {
                throw new ServiceExecuteException(platData.message());
            }
        } else {
            platData = FplServices.SvrCarType.downloadByName.callRemote(new RemoteToken(handle, targetCorpNo),
                    DataRow.of("name_", name)).elseThrow();
        }

        // The append routes test corp 220701 before the handle's own corp, while the lookup above
        // tests the handle's corp first.
        if (platData.eof()) {
            DataSet appendSet;
            // 平台不存在则需要新增一条记录
            if ("220701".equals(targetCorpNo)) {
                appendSet = carTypeCall.append(handle, DataRow.of("name_", name).toDataSet());
                if (appendSet.isFail()) {
                    throw new ServiceExecuteException(appendSet.message());
                }
            } else if (handle.getCorpNo().equals(targetCorpNo)) {
                appendSet = FplServices.SvrCarType.append.callLocal(handle,
                        DataRow.of("name_", name)).elseThrow();
            } else {
                appendSet = FplServices.SvrCarType.append.callRemote(new RemoteToken(handle, targetCorpNo),
                        DataRow.of("name_", name)).elseThrow();
            }
            if (!appendSet.eof()) {
                return appendSet.getString("code_");
            } else {
                return "";
            }

        }
        // With one or more name matches, the code_ of the current (first) row is returned.
        return platData.getString("code_");
    }

    /**
     * 在同步司机车辆时,车辆参数获取的平台车队代码
     *
     */
    public static String getFleetCode(IHandle handle, String fleetNum, String anotherCorpNo)
            throws ServiceExecuteException {

        // A blank fleet number is replaced with "默认车队" (default fleet), and that string then goes
        // through the same code-then-name steps as a real fleet number.
        if (Utils.isEmpty(fleetNum)) {
            fleetNum = Lang.as("默认车队");
        }
        DataSet trustData = new DataSet();
        // The department services take capitalised Code_ and Name_ keys, while the append result
        // below is read with lowercase code_.
        DataRow codeRow = DataRow.of("Code_", fleetNum);
        ApiDept deptCall = DplServer.target(ApiDept.class);
        // anotherCorpNo is the corp that owns fleetNum as a code. Its department record supplies
        // the fleet name that the handle's corp is searched by.
        if (handle.getCorpNo().equals(anotherCorpNo)) {
            trustData = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, codeRow).elseThrow();
        } else if ("220701".equals(anotherCorpNo)) {
            trustData =
                    DplServer.target(ApiDept.class).downloadDeptInfo(handle, codeRow.toDataSet());
            if (trustData.isFail()) {
                throw new RuntimeException(trustData.message());
            }
        } else {
            trustData = FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, anotherCorpNo), codeRow)
                    .elseThrow();
        }

        // If the code is found, fleetNum is replaced by the fleet's name; if not, the raw value is
        // used as a name. Example: "F001" with Name_ "一队" leads to a search for "一队", and an
        // unknown "F001" leads to a search for "F001".
        if (!trustData.eof()) {
            fleetNum = trustData.getString("Name_");
        }

        DataSet platData;
        // The target is always the handle's own corp. The caller passes a RemoteHandle bound to
        // the captain corp, so only the API route and the local route appear here.
        if ("220701".equals(handle.getCorpNo())) {
            platData = deptCall.downloadDeptInfo(handle, DataRow.of("Name_", fleetNum).toDataSet());
            if (platData.isFail()) {
                throw new RuntimeException(platData.message());
            }
        } else {
            platData = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetNum)).elseThrow();
        }

        // A missing fleet is created with fleet_ true and a remark saying it was auto-added by
        // car/driver sync. Its new code comes from the append result.
        if (platData.eof()) {
            // 平台不存在则需要新增一条记录
            DataSet appendData;
            if ("220701".equals(handle.getCorpNo())) {
                appendData = deptCall.append(handle, DataRow.of("Name_", fleetNum,
                        "fleet_", true, "Remark_", "车辆/司机同步自动新增车队").toDataSet());
                if (appendData.isFail()) {
                    throw new ServiceException(appendData.message());
                }
            } else {
                appendData = FplServices.SvrDept.append.callLocal(handle,
                                DataRow.of("Name_", fleetNum,
                                        "fleet_", true,
                                        "Remark_", "车辆/司机同步自动新增车队"))
                        .elseThrow();
            }
            // The code is read from the append result's head row, not from a data row.
            return appendData.head().getString("code_");
        } else {
            // An existing department is matched by name, and its Code_ is returned.
            return platData.getString("Code_");
        }
    }

    /**
     * 同步司机/车辆附件
     *
     */
    public static void syncEnclosure(IHandle handle,
                                     String sourceCorpNo,
                                     String sourceObjCode,
                                     String targetCorpNo,
                                     String targetObjCode) {
        // Loads the source object's attachments whose status_ is the 未删除 (not deleted) ordinal.
        // Soft-deleted attachments are neither copied nor used as a reason to keep target rows.
        MysqlQuery sourceQuery = new MysqlQuery(handle);
        sourceQuery.add("select * from %s", "p_accessory");
        sourceQuery.addWhere().eq("corp_no_", sourceCorpNo).eq("obj_code_", sourceObjCode)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal()).build();
        sourceQuery.openReadonly();

        // For corp 220701 the whole source set goes to ApiTruckEnclosureSyncData in one call. The
        // target object code travels in the head, and no diff is done on this side.
        if ("220701".equals(targetCorpNo)) {
            sourceQuery.head().setValue("obj_code_", targetObjCode);
            DataSet dataOut = DplServer.target(ApiTruckEnclosureSyncData.class).execute(handle, sourceQuery);
            if (dataOut.isFail()) {
                throw new RuntimeException(dataOut.message());
            }
        } else {
            // For other targets the live target attachments are opened writable, so they can be
            // compared with the source by path_.
            MysqlQuery targetQuery = new MysqlQuery(handle);
            targetQuery.add("select * from %s", "p_accessory");
            targetQuery.addWhere().eq("corp_no_", targetCorpNo).eq("obj_code_", targetObjCode)
                    .eq("status_", PAccessorysEntity.Status.未删除.ordinal()).build();
            targetQuery.open();

            // Pass one: each source attachment whose path_ is missing in the target is copied.
            // Corp and object code are rewritten, UID_ is blanked and version_ is set to 1, so the
            // copy does not carry the source row's key or version.
            while (sourceQuery.fetch()) {
                if (!targetQuery.locate("path_", sourceQuery.getString("path_"))) {
                    targetQuery.append().current().copyValues(sourceQuery.current());
                    targetQuery.setValue("corp_no_", targetCorpNo);
                    targetQuery.setValue("obj_code_", targetObjCode);
                    targetQuery.setValue("UID_", "");
                    targetQuery.setValue("version_", 1);
                    targetQuery.post();
                }
            }

            // Pass two: target rows whose path_ no longer appears in the source are soft-deleted
            // by setting status_ to the 删除 ordinal. Example: source {a,b} and target {b,c} give a
            // appended, c marked deleted and b untouched.
            targetQuery.first();
            while (targetQuery.fetch()) {
                if (!sourceQuery.locate("path_", targetQuery.getString("path_"))) {
                    targetQuery.edit();
                    targetQuery.setValue("status_", PAccessorysEntity.Status.删除.ordinal());
                    targetQuery.post();
                }
            }
        }
    }

    /**
     * 同步司机或车辆缺失的附件
     *
     */
    public static void supplementEnclosure(IHandle handle, String sourceCorpNo, String sourceObjCode,
            String targetCorpNo, String targetObjCode, List<PAccessorysEntity.ObjType> objtypes) {
        // The requested types become a list of ordinals for the IN clauses. An empty request
        // returns before any query runs.
        List<Object> list = objtypes.stream().<Object>map(item -> item.ordinal()).toList();
        if (list.isEmpty()) {
            return;
        }

        // 查询来源公司附件
        MysqlQuery sourceQuery = new MysqlQuery(handle);
        sourceQuery.add("select * from %s", "p_accessory");
        sourceQuery.addWhere().eq("corp_no_", sourceCorpNo).eq("obj_code_", sourceObjCode)
                .in("obj_type_", list).eq("status_", PAccessorysEntity.Status.未删除.ordinal()).build();
        sourceQuery.openReadonly();

        // Source rows are grouped by obj_type_, so each missing type can be copied as one batch.
        Map<Integer, List<DataRow>> collect = sourceQuery.records().stream()
                .collect(Collectors.groupingBy(row -> row.getInt("obj_type_")));

        // 查询目标公司附件
        MysqlQuery targetQuery = new MysqlQuery(handle);
        targetQuery.add("select * from %s", "p_accessory");
        targetQuery.addWhere().eq("corp_no_", targetCorpNo)
                .eq("obj_code_", targetObjCode)
                .in("obj_type_", list)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal())
                .build();
        targetQuery.open();

        // 遍历检查缺少的附件, 并添加
        for (PAccessorysEntity.ObjType type : objtypes) {
            // A type is filled only when the target has no live attachment of that type at all.
            // Types already present are left as they are, and nothing is deleted. Example: if ID
            // front is asked for and the target already has one, no ID-front rows are copied even
            // when the source has others.
            if (!targetQuery.locate("obj_type_", type.ordinal())) {
                // A type the source lacks maps to an empty list, so nothing is appended for it.
                List<DataRow> rows = collect.getOrDefault(type.ordinal(), List.of());

                rows.forEach(row -> {
                    targetQuery.append().current().copyValues(row);
                    targetQuery.setValue("corp_no_", targetCorpNo);
                    targetQuery.setValue("obj_code_", targetObjCode);
                    targetQuery.setValue("UID_", "");
                    targetQuery.setValue("version_", 1);
                    targetQuery.post();
                });
            }
        }
    }

    /**
     * 将司机和车辆同步至所有车队长中并建立合法的绑定关系
     *
     */
    public static void syncDriverCarToAllCaptain(IHandle handle, String driverUserCode, boolean syncStatus) throws DataException {
        // Joins captain info with captain-driver bindings to find every captain corp where this
        // driver's binding status is 已绑定 (bound).
        MysqlQuery queryCaps = new MysqlQuery(handle);
        queryCaps.add("select ci.corp_no_ captain_corp_no_,ci.captain_name_,cdb.* from %s ci",
                "p_car_captain_info");
        queryCaps.add("inner join %s cdb on ci.corp_no_=cdb.corp_no_ and " +
                "ci.captain_user_code_=cdb.captain_user_code_", "p_captain_driver_binding");
        queryCaps.addWhere().eq("cdb.driver_user_code_", driverUserCode)
                .eq("cdb.binding_status_", BindingStatus.已绑定.ordinal()).build();
        queryCaps.openReadonly();
        // Captains are handled one at a time. Each call opens and commits its own transaction, so
        // a failure stops the loop without undoing captains already done.
        while (queryCaps.fetch()) {
            String captainCorpNo = queryCaps.getString("captain_corp_no_");
            syncDriverCarToSingleCaptain(handle, driverUserCode, captainCorpNo, syncStatus);
        }
    }

    /**
     * 将司机和车辆同步至单独车队长中并建立合法的绑定关系
     *
     */
    public static void syncDriverCarToSingleCaptain(IHandle handle, String driverUserCode,
                                                    String captainCorpNo, boolean syncStatus) throws DataException {
        // The driver must already exist in the captain corp. That copy supplies the identity and
        // captain-owned fields laid over the API record below.
        ServiceSign driverSvr;
        if (handle.getCorpNo().equals(captainCorpNo)){
            driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle,
                    DataRow.of("driver_user_code_", driverUserCode));
        }else{
            driverSvr = FplServices.SvrDriverInfoBase.search.callRemote(new RemoteToken(handle, captainCorpNo),
                    DataRow.of("driver_user_code_", driverUserCode));
        }
        if(driverSvr.dataOut().eof()){
            throw new DataQueryException(String.format(Lang.as("同步失败: 该司机 %s 在车队长套 %s 下不存在"),
                    driverUserCode, captainCorpNo));
        }

        // The driver's master data comes from the API. stopRun aborts first on a failed call and
        // then on an empty result.
        DataSet dataSet = DplServer.target(ApiTruckDriverInfoSearch.class).execute(handle,
                DataRow.of("driver_user_code_", driverUserCode).toDataSet());
        DataValidateException.stopRun(dataSet.message(), dataSet.isFail());
        DataValidateException.stopRun(String.format(Lang.as("同步失败: 该司机 %s 在司机之家不存在"),
                driverUserCode), dataSet.eof());

        // The entity is non-null here, so the later get() calls always return it.
        var driverInfo = Optional.of(dataSet.current().asEntity(DriverInfoEntity.class));
        // The commit is the last step of the block. An exception anywhere before it leaves the
        // transaction uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            DriverInfoEntity captainDriver = driverSvr.dataOut().current().asEntity(DriverInfoEntity.class);
            var tmpDriver = driverInfo.get();

            // The API record keeps its content but takes the captain copy's UID_, driver number,
            // department and audit fields, so the modify call updates the captain's existing
            // driver row.
            tmpDriver.setUID_(captainDriver.getUID_());
            tmpDriver.setCorp_no_(captainCorpNo);
            tmpDriver.setDriver_no_(captainDriver.getDriver_no_());
            // The captain's status is kept only when it is not 已认证 (certified) and syncStatus is
            // false; otherwise the API status is written. Example: a pending captain driver stays
            // pending with syncStatus false, and takes the API status with syncStatus true.
            if (DriverStatus.已认证 != captainDriver.getStatus_() && !syncStatus) {
                tmpDriver.setStatus_(captainDriver.getStatus_());
            }
            // The driver type is always set to 挂靠 (affiliated) in the captain corp.
            tmpDriver.setType_(DriverTypeEnum.挂靠);
            tmpDriver.setWorkStatus_(captainDriver.getWorkStatus_());
            tmpDriver.setDept_code_(captainDriver.getDept_code_());
            tmpDriver.setCreate_time_(captainDriver.getCreate_time_());
            tmpDriver.setCreate_user_(captainDriver.getCreate_user_());
            tmpDriver.setUpdate_time_(captainDriver.getUpdate_time_());
            tmpDriver.setUpdate_user_(captainDriver.getUpdate_user_());
            tmpDriver.setVersion_(captainDriver.getVersion_());
            if (handle.getCorpNo().equals(captainCorpNo)) {
                // The merged driver is saved through the same local or remote route that was used
                // to find it.
                FplServices.SvrDriverInfoBase.modify.callLocal(handle, new DataRow().loadFromEntity(tmpDriver)).elseThrow();
            } else {
                FplServices.SvrDriverInfoBase.modify.callRemote(new RemoteToken(handle, captainCorpNo),
                        new DataRow().loadFromEntity(tmpDriver)).elseThrow();
            }

            // 同步身份证、驾驶证和从业资格证照片
            supplementEnclosure(handle, "220701", driverInfo.get().getDriver_no_(), captainCorpNo,
                    captainDriver.getDriver_no_(), List.of(PAccessorysEntity.ObjType.身份证,
                            PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.ObjType.驾驶证,
                            PAccessorysEntity.ObjType.驾驶证副页面, PAccessorysEntity.ObjType.从业资格证));

            // Binding records are read from the handle's own corp, newest first by binding_date_.
            // Only the first row's car_no_ is used.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "p_driver_binding_record");
            query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", driverUserCode).build();
            query.add("order by binding_date_ desc");

            query.openReadonly();
            // With no binding record, no car or binding work is done, but the driver update and
            // attachment copy still commit.
            if (!query.eof()) {
                // 获取司机绑定的车辆信息
                String driverCarNo = query.getString("car_no_");
                // The driver's car is loaded locally by car_no_. If it is absent, the car steps
                // are skipped.
                var driverCarInfo = EntityOne.open(handle, PCarRegistrationEntity.class,
                        where -> where.eq("car_no_", driverCarNo));
                if (driverCarInfo.isPresent()) {
                    PCarRegistrationEntity driverCar = driverCarInfo.get();
                    String carNum = driverCar.getCarNum_();
                    String carType = driverCar.getCarType_();
                    String carEnergy = driverCar.getCarEnergyType_();
                    String fleetNum = driverCar.getFleetNum_();
                    // 判断平台应该获取的车辆信息
                    ServiceSign captainCarSvr;
                    if (handle.getCorpNo().equals(captainCorpNo)) {
                        // The captain corp is searched by plate number (car_num_), not by car_no_,
                        // because the two corps number their cars independently.
                        captainCarSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(handle,
                                DataRow.of("car_num_", driverCar.getCarNum_()));
                    } else {
                        captainCarSvr = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(handle, captainCorpNo),
                                DataRow.of("car_num_", driverCar.getCarNum_()));
                    }
                    PCarRegistrationEntity captainCarEntity;
                    // If the captain has no car with this plate, a new one is built from the local
                    // car. It gets a car number generated for the captain corp.
                    if (captainCarSvr.dataOut().eof()) {
                        // 车队没有该车辆,直接同步
                        String captainCarNo = SvrPCarRegistration.getCarNo(handle, captainCorpNo);
                        captainCarEntity = driverCarInfo.current().asEntity(PCarRegistrationEntity.class);
                        // 业务代码转换
                        // 车辆类型
                        captainCarEntity.setCarType_(getCategoryCode(
                                handle, carType, CategoryEntity.CategoryType.车辆类型,
                                handle.getCorpNo(), captainCorpNo, carNum));
                        // 车辆能源类型
                        captainCarEntity.setCarEnergyType_(getCategoryCode(
                                handle, carEnergy,
                                CategoryEntity.CategoryType.车辆能源类型,
                                handle.getCorpNo(), captainCorpNo, carNum));
                        // 车队代码
                        captainCarEntity.setFleetNum_(getFleetCode(new RemoteHandle(handle, captainCorpNo), fleetNum, handle.getCorpNo()));
                        // 同步车辆附件
                        syncEnclosure(handle, handle.getCorpNo(), driverCarNo, captainCorpNo, captainCarNo);
                        // Clearing uid and replacing corp and car number makes the appended row
                        // the captain's own record, not a copy of the local one.
                        captainCarEntity.setUid_(null);
                        captainCarEntity.setCorpNo_(captainCorpNo);
                        captainCarEntity.setCarNo_(captainCarNo);
                        captainCarEntity.setRemark_(Lang.as("由同步工具从司机之家同步至车队长"));

                        // The new car is sent through callRemote even when the captain corp equals
                        // the handle's corp.
                        FplServices.SvrPCarRegistrationBase.append
                                .callRemote(new RemoteToken(handle, captainCorpNo),
                                        new DataRow().loadFromEntity(captainCarEntity)).elseThrow();
                    } else {
                        // For an existing captain car, its own car number, type, energy type and
                        // fleet are kept. Only the registration and size fields below are copied
                        // over.
                        captainCarEntity = captainCarSvr.dataOut().current()
                                .asEntity(PCarRegistrationEntity.class);
                        // 不同步车牌号
                        String carNo = captainCarEntity.getCarNo_();
                        // 不同步车辆类型
                        // 不同步车辆能源类型
                        // 不同步车队代码

                        captainCarEntity.setEngineNo_(driverCar.getEngineNo_());
                        captainCarEntity.setMandatoryScrapDate_(driverCar.getMandatoryScrapDate_());
                        captainCarEntity.setLicenseNo_(driverCar.getLicenseNo_());
                        captainCarEntity.setCertificate_organ_(driverCar.getCertificate_organ_());
                        captainCarEntity.setCertificate_date_(driverCar.getCertificate_date_());
                        captainCarEntity.setCartoon_no_(driverCar.getCartoon_no_());
                        captainCarEntity.setCar_brand_(driverCar.getCar_brand_());
                        captainCarEntity.setIssuingAuthority_(driverCar.getIssuingAuthority_());
                        captainCarEntity.setRegistrationDate_(driverCar.getRegistrationDate_());
                        captainCarEntity.setDateOfIssue_(driverCar.getDateOfIssue_());
                        captainCarEntity.setPlateName_(driverCar.getPlateName_());
                        captainCarEntity.setChipNo_(driverCar.getChipNo_());
                        captainCarEntity.setPreparationQuality_(driverCar.getPreparationQuality_());
                        captainCarEntity.setApprovedLoad_(driverCar.getApprovedLoad_());
                        captainCarEntity.setTotalMass_(driverCar.getTotalMass_());
                        captainCarEntity.setCarLength_(driverCar.getCarLength_());
                        captainCarEntity.setCarHeight_(driverCar.getCarHeight_());
                        captainCarEntity.setCarWidth_(driverCar.getCarWidth_());
                        // The car status is copied only when syncStatus is true and the captain
                        // car is not 使用中 (in use). Example: an in-use captain car stays in use
                        // even with syncStatus true.
                        if (PCarRegistrationEntity.CarStatus.使用中 != captainCarEntity.getStatus_() && syncStatus) {
                            captainCarEntity.setStatus_(driverCar.getStatus_());
                        }

                        FplServices.SvrPCarRegistrationBase.modify
                                .callRemote(new RemoteToken(handle, captainCorpNo),
                                        new DataRow().loadFromEntity(captainCarEntity)).elseThrow();
                    }
                    // 判断绑定是否合法
                    DataSet driverBindSet = FplServices.SvrDriverCarBindingBase.search
                            .callRemote(new RemoteToken(handle, captainCorpNo),
                                    DataRow.of("current_binding_", true,
                                            "driver_no_", captainDriver.getDriver_no_())).elseThrow();
                    // Current bindings are checked twice in the captain corp: once for this driver
                    // and once for this car.
                    DataSet carBindSet = FplServices.SvrDriverCarBindingBase.search
                            .callRemote(new RemoteToken(handle, captainCorpNo),
                                    DataRow.of("current_binding_", true,
                                            "car_no_", captainCarEntity.getCarNo_())).elseThrow();

                    // A binding is created only when neither the driver nor the car is currently
                    // bound and the pair has no earlier binding record. Otherwise the skip is only
                    // logged.
                    if (driverBindSet.eof() && carBindSet.eof()) {
                        // 判断司机与该车辆在历史中是否有绑定记录
                        DataSet driverCarBind = FplServices.SvrDriverCarBindingBase.search
                                .callRemote(new RemoteToken(handle, captainCorpNo),
                                        DataRow.of("driver_no_", captainDriver.getDriver_no_(),
                                                "car_no_", captainCarEntity.getCarNo_())).elseThrow();

                        // An empty history for this driver-car pair means a binding has never
                        // existed, so a new current binding can be added.
                        if (driverCarBind.eof()) {
                            // 同步绑定
                            PDriverBindingRecordEntity bindRecord = new PDriverBindingRecordEntity();
                            bindRecord.setCorpNo_(captainCorpNo);
                            bindRecord.setDriverNo_(captainDriver.getDriver_no_());
                            bindRecord.setCarNo_(captainCarEntity.getCarNo_());
                            bindRecord.setDriverUserCode_(driverUserCode);
                            // The binding date is the current time, marked as bound and current,
                            // with a remark that the sync tool bound it automatically.
                            bindRecord.setBindingDate_(new Datetime());
                            bindRecord.setBindingStatus_(BindingStatus.已绑定);
                            bindRecord.setCurrent_binding_(true);
                            bindRecord.setRemark_(Lang.as("同步工具从司机之家同步至车队长时自动绑定"));

                            FplServices.SvrDriverCarBindingBase.append
                                    .callRemote(new RemoteToken(handle, captainCorpNo), new DataRow()
                                            .loadFromEntity(bindRecord))
                                    .elseThrow();
                        } else {
                            // 该司机与该车辆在历史中有绑定记录
                            log.info(Lang.as("司机: {} 已与车辆 {} 拥有绑定记录，本次不进行绑定操作。"),
                                    captainDriver.getDriver_no_(), captainCarEntity.getCarNo_());
                        }
                    } else {
                        // 该司机 或 该车辆 在车队长中已经有绑定关系
                        log.info(Lang.as("司机: {} 或车辆 {} 已经被绑定，本次不进行绑定操作。"),
                                captainDriver.getDriver_no_(), captainCarEntity.getCarNo_());
                    }
                }
            }
            // Committing only after the car and binding steps means a failure in any of them
            // leaves the transaction uncommitted.
            tx.commit();
        }

    }

    /**
     * 将司机同步至车队套外时,车辆信息中车辆类型代码转换
     *
     */
    public static String changeCarType(IHandle handle, String carTypeCode,
                                       String sourceCorpNo, String targetCorpNo) {
        // Reads results with dataOut() instead of elseThrow(), unlike getCarTypeCode. It falls
        // back to "默认车辆类型" (default vehicle type) and appends with enable_ true.
        DataSet carType = null;
        ApiCarType carTypeCall = DplServer.target(ApiCarType.class);
        if (handle.getCorpNo().equals(sourceCorpNo)){
            carType = FplServices.SvrCarType.download.callLocal(handle,
                    DataRow.of("code_", carTypeCode)).dataOut();
        }else if("220701".equals(sourceCorpNo)){
            carType = carTypeCall.download(handle,
                    DataRow.of("code_", carTypeCode).toDataSet());
        }else {
            carType = FplServices.SvrCarType.download.callRemote(new RemoteToken(handle, sourceCorpNo),
                    DataRow.of("code_", carTypeCode)).dataOut();
        }
        // An empty source lookup gives the default name, so an unknown code still resolves to a
        // car type in the target.
        String name = carType.eof() ? Lang.as("默认车辆类型") : carType.getString("name_");
        DataSet targetCarType = new DataSet();
        if (handle.getCorpNo().equals(targetCorpNo)){
            // The local and remote routes use search, and add through SvrCarTypeBase when nothing
            // matches.
            targetCarType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", name)).dataOut();
            if(targetCarType.eof()){
                targetCarType = FplServices.SvrCarTypeBase.append.callLocal(handle,
                        DataRow.of("name_", name, "enable_", true)).dataOut();
            }
        }else if ("220701".equals(targetCorpNo)){
            targetCarType = carTypeCall.search(handle, DataRow.of("name_", name).toDataSet());
            if(targetCarType.eof()){
                // The 220701 route appends through ApiCarTypeAppend under a RemoteHandle for the
                // target corp and throws if the append fails.
                targetCarType = DplServer.target(ApiCarTypeAppend.class).execute(new RemoteHandle(handle, targetCorpNo),
                        DataRow.of("name_", name, "enable_", true).toDataSet());
                if(targetCarType.isFail()){
                    throw new RuntimeException(targetCarType.message());
                }
            }
        }else {
            targetCarType = FplServices.SvrCarType.search.callRemote(new RemoteToken(handle, targetCorpNo),
                    DataRow.of("name_", name)).dataOut();
            if(targetCarType.eof()){
                targetCarType = FplServices.SvrCarTypeBase.append.callRemote(new RemoteToken(handle, targetCorpNo),
                        DataRow.of("name_", name, "enable_", true)).dataOut();
            }
        }
        // Returns the code_ of the matched or newly appended car type.
        return targetCarType.getString("code_");
    }

    /**
     * 将司机同步至车队套外时,车辆信息中车队代码转换
     *
     */
    public static String changeFleet(IHandle handle, String fleetCode,
                                     String sourceCorpNo, String targetCorpNo) {
        // Maps a fleet code to its Name_ in the source and back to a Code_ in the target, with
        // "默认车队" as the fallback name.
        DataSet sourceFleet = null;
        if(handle.getCorpNo().equals(sourceCorpNo)){
            sourceFleet =  FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Code_", fleetCode)).dataOut();
        }else if ("220701".equals(sourceCorpNo)){
            sourceFleet = DplServer.target(ApiDept.class).downloadDeptInfo(handle, DataRow.of("Code_", fleetCode).toDataSet());
            if(sourceFleet.isFail()){
                throw new RuntimeException(sourceFleet.message());
            }
        }else {
            sourceFleet =  FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, sourceCorpNo),
                    DataRow.of("Code_", fleetCode)).dataOut();
        }
        String name = Lang.as("默认车队");
        // An unknown source fleet code maps to the default-fleet name rather than failing.
        if(!sourceFleet.eof()){
            name = sourceFleet.getString("Name_");
        }
        DataSet targetFleet = new DataSet();
        if(handle.getCorpNo().equals(targetCorpNo)){
            targetFleet = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", name)).dataOut();
            if(targetFleet.eof()){
                // New departments are created with Depute_ false and fleet_ true, so they are
                // added as fleets.
                targetFleet = FplServices.SvrDeptBase.append.callLocal(handle,
                        DataRow.of("Name_", name, "Depute_", false, "fleet_", true)).dataOut();
            }
        }else if ("220701".equals(sourceCorpNo)){
            // Taken when the handle's corp is not the target and sourceCorpNo is 220701. Both the
            // lookup and the append then go through the API under a RemoteHandle for targetCorpNo,
            // and each is checked for failure.
            targetFleet = DplServer.target(ApiDept.class).downloadDeptInfo(new RemoteHandle(handle, targetCorpNo),
                    DataRow.of("Name_", name).toDataSet());
            if(targetFleet.isFail()){
                throw new RuntimeException(targetFleet.message());
            }
            if(targetFleet.eof()){
                targetFleet = DplServer.target(ApiDeptAppend.class).execute(new RemoteHandle(handle, targetCorpNo),
                        DataRow.of("Name_", name, "Depute_", false, "fleet_", true).toDataSet());
                if(targetFleet.isFail()){
                    throw new RuntimeException(targetFleet.message());
                }
            }
        }else {
            targetFleet = FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, targetCorpNo),
                    DataRow.of("Name_", name)).dataOut();
            if(targetFleet.eof()){
                targetFleet = FplServices.SvrDeptBase.append.callRemote(new RemoteToken(handle, targetCorpNo),
                        DataRow.of("Name_", name, "Depute_", false, "fleet_", true)).dataOut();
            }
        }
        // Returns Code_ from the matched or appended department.
        return targetFleet.getString("Code_");
    }

    /**
     * 将司机同步至车队套外时,车辆信息中车辆能源类型代码转换
     *
     */
    public static String changeEnergyType(IHandle handle, String categoryCode,
                                          String sourceCorpNo, String targetCorpNo) {
        // Energy types go through the same name mapping as in getCategoryCode, with "柴油" as the
        // fallback. New categories are placed under the energy-type parent with disable_ false.
        DataSet sourceEnergyType = null;
        ApiCategory categoryCall = DplServer.target(ApiCategory.class);
        if(handle.getCorpNo().equals(sourceCorpNo)){
            sourceEnergyType = FplServices.SvrCategory.download.callLocal(handle, DataRow.of("code_", categoryCode)).dataOut();
        }else if ("220701".equals(sourceCorpNo)){
            sourceEnergyType = categoryCall.download(handle, DataRow.of("code_", categoryCode).toDataSet());
        }else {
            sourceEnergyType = FplServices.SvrCategory.download.callRemote(new RemoteToken(handle, sourceCorpNo),
                    DataRow.of("code_", categoryCode)).dataOut();
        }
        String name = Lang.as("柴油");
        if(!sourceEnergyType.eof()){
            name = sourceEnergyType.getString("name_");
        }
        DataSet targetEnergyType = new DataSet();
        if(handle.getCorpNo().equals(targetCorpNo)){
            // The name lookups here pass name_ alone, while the appends add the energy-type parent
            // code.
            targetEnergyType = FplServices.SvrCategory.getCategoryByName.callLocal(handle, DataRow.of("name_", name)).dataOut();
            if(targetEnergyType.eof()){
                targetEnergyType = FplServices.SvrCategoryBase.append.callLocal(handle,
                        DataRow.of("name_", name, "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                                "disable_", false)).dataOut();
            }
        }else if ("220701".equals(targetCorpNo)){
            targetEnergyType = categoryCall.getCategoryByName(handle, DataRow.of("name_", name).toDataSet());
            if(targetEnergyType.eof()){
                // The 220701 route appends through ApiCategoryAppend under a RemoteHandle for the
                // target corp and throws when the append fails.
                targetEnergyType = DplServer.target(ApiCategoryAppend.class).execute(new RemoteHandle(handle, targetCorpNo),
                        DataRow.of("name_", name, "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                                "disable_", false).toDataSet());
                if(targetEnergyType.isFail()){
                    throw new RuntimeException(targetEnergyType.message());
                }
            }
        }else {
            targetEnergyType = FplServices.SvrCategory.getCategoryByName.callRemote(new RemoteToken(handle, targetCorpNo),
                    DataRow.of("name_", name)).dataOut();
            if(targetEnergyType.eof()){
                targetEnergyType = FplServices.SvrCategoryBase.append.callRemote(new RemoteToken(handle, targetCorpNo),
                        DataRow.of("name_", name, "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                                "disable_", false)).dataOut();
            }
        }

        // Returns the code_ of the found or newly appended energy-type category.
        return targetEnergyType.getString("code_");
    }



}

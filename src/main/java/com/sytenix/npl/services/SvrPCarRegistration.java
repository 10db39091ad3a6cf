/*
 * Serves car registration records in p_car_registration for the caller's corp account: searches
 * that attach bound drivers, trailers and license warnings; adding cars one at a time or from
 * import rows; saving certificate edits with their attachments; QR codes; and reports that compare
 * a group account with its sub-companies. Most methods filter on handle.getCorpNo(), read rows
 * through MysqlQuery, EntityOne or EntityMany, or call other services through FplServices,
 * AdminServices and CspServer, locally or remotely. They then enrich the returned DataSet in
 * place, turning codes into names and ordinals into enum names, before marking it ok. Each call
 * can look up an optional Plugin_SvrPCarRegistration_fpl; it narrows allowed affiliated types,
 * validates, syncs after saves and supplies import defaults. The only shared state is the injected
 * ourInfoList, which turns corp numbers into short company names in the group reports.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.npl.api.xiaoya.VehiclePlateUtil;
import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CarTypeEntity;
import com.sytenix.npl.entity.FplDeptEntity;
import com.sytenix.npl.entity.GPSPlatformType;
import com.sytenix.npl.entity.ImportLogEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.entity.PDriverBindingRecordEntity;
import com.sytenix.npl.utils.EnclsureUtils;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import com.sytenix.npl.utils.ResourceAuthUtils;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.admin.config.StdCommon;
import site.obvoro.common.admin.entity.CarResourceAuthEntity;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.QRCodeEntity;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.utils.BuildTBNo;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.person.entity.PhrEntity;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.PdmServices;
import site.obvoro.csp.api.ApiCategoryCommon;
import site.obvoro.csp.api.ApiOurInfo;
import site.obvoro.csp.api.ApiQRCode;
import site.obvoro.csp.api.CspServer;

/**
 * Prototype scope gives each lookup a fresh instance, so the plugin lookups made with
 * getPlugin(this, ...) run against that instance; nothing else is kept between calls apart from
 * the injected ourInfoList.
 */
@Component
@Scope("prototype")
public class SvrPCarRegistration implements IService {

    /**
     * Turns a corp number into a short company name; queryAppointCarRepair,
     * searchCarAffiliatedType, statisticsCar and the three group comparison reports use it to fill
     * corp_name_.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode; no
     * service call goes through it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPCarRegistration.class);
    }

    /**
     * 修改删除 车辆附件
     *
     * @param handle  handle
     * @param headIn  头部信息
     * @param carNo   车辆编号
     * @param objType 附件类型
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String carNo, int objType) throws DataValidateException {
        //保存车辆证件
        DataSet dataIn = new DataSet();
        // Template row; every attachment row appended below copies obj_code_ and type_ from it, so
        // all of them belong to this car as vehicle attachments.
        DataRow fileRow = new DataRow();
        Document doc = null;
        MongoCollection<Document> collection = null;
        fileRow.setValue("obj_code_", carNo);
        fileRow.setValue("type_", PAccessorysEntity.Type.车辆);
        // The request keys are built from the attachment type ordinal, e.g. objType 3 reads
        // "uid_3" for attachments to delete and "object_id_3" for newly uploaded objects.
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);

        // uid_N is a comma-separated list of existing attachment UIDs. Each is deleted in turn,
        // and the first failure throws, so UIDs earlier in the list stay deleted.
        if (headIn.hasValue(uidField)) {
            //删除原来车辆证件
            List<String> removeUidCodeList = Arrays.asList(headIn.getString(uidField).split(","));
            for (String uidCode : removeUidCodeList) {
                ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle, DataRow.of(
                        "UID_", uidCode, "obj_code_", carNo
                ));
                if (deleteSvr.isFail()) {
                    throw new DataValidateException(deleteSvr.message());
                }
            }
        }

        //先记录原来的附件
        if (headIn.hasValue(objectIdField)) {
            // object_id_N is a comma-separated list of uploaded object ids. Each id is looked up
            // in the Mongo enclosure collection for this corp only, and ids with no document are
            // skipped without a message.
            List<String> objectIdCodeList = Arrays.asList(headIn.getString(objectIdField).split(","));
            for (String objectIdCode : objectIdCodeList) {
                doc = new Document();
                doc.append("corp_no_", handle.getCorpNo()).append("object_id_", objectIdCode);
                // Reassigned on every pass, always to the same collection; a non-null value later
                // shows that this loop ran at least once.
                collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
                Document find = collection.find(doc).first();
                if (find != null) {
                    // Appends one row per found document to the batch; obj_type_ and objType_ both
                    // carry the same type ordinal.
                    dataIn.append().copyRecord(fileRow);
                    dataIn.setValue("obj_type_", objType);
                    dataIn.setValue("objType_", objType);
                    // The stored file_stream_ value is passed on as file_key_, and path, name,
                    // suffix, site and scan type are copied unchanged from the Mongo document.
                    dataIn.setValue("file_key_", find.getString("file_stream_"));
                    dataIn.setValue("path_", find.getString("path_"));
                    dataIn.setValue("name_", find.getString("name_"));
                    dataIn.setValue("suffix_", find.getString("suffix_"));
                    dataIn.setValue("site_", find.getLong("site_"));
                    dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
                }
            }
        }
        // Runs only when at least one uploaded object was found in Mongo; with none, no
        // attachments are appended and no Mongo flags change.
        if (!dataIn.eof()) {
            // One batch call appends every found object as an attachment with a replacement copy;
            // a failure throws before any Mongo document is flagged.
            ServiceSign svr3 = FplServices.SvrEnclosure.appendAccessorysAndReplacement.callLocal(handle, dataIn);
            if (svr3.isFail()) {
                throw new DataValidateException(svr3.message());
            }
            // Sets final_=true on every id in the original object_id_N list, including ids that
            // had no document, because the filter uses the full split list instead of only the
            // found ones.
            if (collection != null && doc != null) {
                collection.updateMany(Filters.and(Filters.eq("corp_no_", handle.getCorpNo()),
                        Filters.in("object_id_", Arrays.asList(headIn.getString(objectIdField).split(",")))),
                        Updates.set("final_", true));
            }
        }
        //正本车辆附件
        DataSet dataOut = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(handle, DataRow.of(
                "obj_code_", carNo,
                "type_", PAccessorysEntity.Type.车辆,
                "obj_type_", objType
        )).dataOut();
        //更新副本车辆附件路径
        if (!dataOut.eof()) {
            //如果副本有未删除的附件就不再更新副本
            boolean update = false;
            // Scans the original attachments of this type and stops after the first row whose
            // status_ equals the 未删除 ordinal, which sets update.
            while (dataOut.fetch() && !update) {
                if (dataOut.getInt("status_") == PAccessorysEntity.Status.未删除.ordinal()) {
                    update = true;
                }
            }
            // The replacement path is rewritten only when no original attachment of this type is
            // still 未删除; the result of modifyReplacement is not checked.
            if (!update) {
                FplServices.SvrEnclosure.modifyReplacement.callLocal(handle, DataRow.of(
                        "obj_code_", carNo,
                        "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", objType,
                        "path_", dataOut.getString("path_")
                ));
            }
        }
    }

    /**
     * Returns SvrPCarRegistrationBase.search results enriched with head-body binding numbers, the
     * current driver, display names for enum fields and license warnings. It filters by
     * search_text_ in memory and then trims the result to maxRecord rows.
     */
    @Description("查询车辆基础服务")
    public DataSet searchNew(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        // maxRecord falls back to 500 when it is missing or not positive, e.g. 0 gives 500 and 20
        // gives 20; the whole headIn is still passed to the base search unchanged.
        int maxRecord = ((headIn.hasValue("maxRecord") && headIn.getInt("maxRecord") > 0 ? headIn.getInt("maxRecord") : 500));
        DataSet carInfo = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, headIn).elseThrow();
        // Every current head-body binding of the corp is loaded once and then located per car by
        // car_num_.
        DataSet bindSet = FplServices.SvrCarHeadBodyBindingBase.search.callLocal(handle, DataRow.of(
                "current_binding_", true
        )).dataOut();
        // Maps car_no_ to the bound driver's user code. When a car has several current bindings,
        // the merge function keeps the first one seen.
        Map<String, String> carDriverMap = FplServices.SvrDriverCarBindingBase.search.callLocal(handle, DataRow.of(
                "current_binding_", true
        )).elseThrow().records().stream().collect(Collectors.toMap(item -> item.getString("car_no_"),
                item -> item.getString("driver_user_code_"), (k1, k2) -> k1));
        // Every driver of the corp is loaded once; each car then locates its driver by
        // driver_user_code_.
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle).elseThrow();
        // Rewinds the cursor so that the fetch loop visits every row returned by the base search.
        carInfo.first();
        while (carInfo.fetch()) {
            DataRow row = carInfo.current();
            BaseCarInfoEntity.VehicleFabric vehicleFabric = row.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class);
            // Only cars whose structure is 货车头 get binding_num_ from the binding list; other
            // structures keep whatever the base search returned.
            if (BaseCarInfoEntity.VehicleFabric.货车头 == vehicleFabric) {
                if (bindSet.locate("car_num_", row.getString("car_num_"))) {
                    row.setValue("binding_num_", bindSet.getString("binding_num_"));
                }
            }

            // The text search runs in memory after the database query. A row stays if
            // binding_num_, car_num_ or plate_name_ contains the text, and otherwise it is deleted
            // and the rest of the enrichment is skipped for it.
            if (headIn.hasValue("search_text_")) {
                String searchText = headIn.getString("search_text_");
                if (!row.getString("binding_num_").contains(searchText)) {
                    if (!row.getString("car_num_").contains(searchText)) {
                        if (!row.getString("plate_name_").contains(searchText)) {
                            carInfo.delete();
                            continue;
                        }
                    }
                }
            }
            // Cars whose structure is 挂车厢 never get driver fields; all other structures take name,
            // driver_no_ and phone from the driver found through the binding map.
            if (BaseCarInfoEntity.VehicleFabric.挂车厢 != vehicleFabric) {
                if (carDriverMap.containsKey(row.getString("car_no_"))) {
                    if (driverSet.locate("driver_user_code_", carDriverMap.get(row.getString("car_no_")))) {
                        row.setValue("driver_name_", driverSet.getString("name_"));
                        row.setValue("driver_no_", driverSet.getString("driver_no_"));
                        row.setValue("phone_num_", driverSet.getString("phone_num_"));
                    }
                }
            }
            // A plate ending in 挂 always gets an empty binding_num_, even if one was filled in
            // above.
            if (row.getString("car_num_").endsWith("挂")) {
                row.setValue("binding_num_", "");
            }
            // Stored ordinals are replaced by enum names so that callers get readable values;
            // vehicle_fabric_ was already read as an enum above, before this overwrite.
            if (row.hasValue("vehicle_fabric_")) {
                row.setValue("vehicle_fabric_",
                        row.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
            }
            if (row.hasValue("affiliated_type_")) {
                row.setValue("affiliated_type_",
                        row.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
            }
            if (row.hasValue("acquisition_status_")) {
                row.setValue("acquisition_status_",
                        row.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());
            }
            if (row.hasValue("status_")) {
                row.setValue("status_",
                        row.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
            }
            // Unlike the fields above, load_status_ keeps its ordinal, and the name goes into a
            // separate load_status_name_ field.
            if (row.hasValue("load_status_")) {
                row.setValue("load_status_name_",
                        row.getEnum("load_status_", PCarRegistrationEntity.LoadStatus.class).name());
            }

            // Both license checks read dates from the current row. A result is stored in
            // checkVehicleLicense or checkTransportLicense only when it is not 尚未过期, so cars with
            // valid licenses lack those fields.
            LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = LicenseExpirationCheckUtils.checkVehicleLicense(DataRow.of(
                    "mandatory_scrap_date_", carInfo.getDatetime("mandatory_scrap_date_")
            ));
            LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = LicenseExpirationCheckUtils.checkTransportLicense(DataRow.of(
                    "certificate_date_", carInfo.getDatetime("certificate_date_"),
                    "trans_lic_years_", carInfo.getInt("trans_lic_years_")
            ));
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkVehicleLicense) {
                carInfo.setValue("checkVehicleLicense", checkVehicleLicense);
            }
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkTransportLicense) {
                carInfo.setValue("checkTransportLicense", checkTransportLicense);
            }
        }

        // The trim happens after the search_text_ deletions, so maxRecord limits the rows that are
        // finally returned: with 520 remaining and maxRecord 500, rows 501 to 520 are deleted.
        if (carInfo.size() > maxRecord) {
            carInfo.first();
            int count = 0;
            while (carInfo.fetch()) {
                if (++count > maxRecord) {
                    carInfo.delete();
                }
            }
        }
        return carInfo.setOk();
    }

    /**
     * Builds the loading list of cars: non-trailer, in a fleet, not disabled and within the user's
     * car and driver authorizations. Each car gets its bound driver, bound trailer, fleet and type
     * names and a license warning level, then the list is filtered, capped and sorted.
     */
    @Description("查询当前帐套下所有车辆以及相关信息（根据用户权限）")
    public DataSet searchAllLoad(IHandle handle, DataRow headIn) {
        // car_no_ values supplied by the plugin for the requested shipping type; they are later
        // excluded with a NOT IN clause.
        List<String> sendedCars = new ArrayList<>();
        // The plugin is looked up once here for the exclusion list and the affiliated-type limit;
        // a second lookup happens near the end for the location forecast.
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        //按发货类型排除插件返回的车辆
        if (headIn.hasValue("shipping_type_")) {
            if (plugins.isPresent()) {
                sendedCars.addAll(plugins.get().searchAllLoad_shippingType(handle, headIn));
            }
        }

        List<String> carList = new ArrayList<>();
        // Plates this user is authorized for. An empty result becomes the single entry "default"
        // so that the IN clause built from it always has one value.
        DataSet carAuthSet = AdminServices.SvrCarResourceAuthBase.list.callLocal(handle, DataRow.of(
                "user_code_", handle.getUserCode(),
                "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
        )).dataOut();
        if (carAuthSet.eof()) {
            carList.add("default");
        } else {
            // toList() returns an unmodifiable list, which is only read from here on.
            carList = carAuthSet.records().stream().map(item -> item.getString("car_num_")).toList();
        }
        List<String> driverNoList = new ArrayList<>();
        // The same pattern applies to drivers: authorized driver_no_ values, or the single entry
        // "default" when none are found.
        DataSet driverAuth = AdminServices.SvrDriverResourceAuth.list.callLocal(handle, DataRow.of(
                "user_code_", handle.getUserCode(),
                "status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal()
        )).dataOut();
        if (driverAuth.eof()) {
            driverNoList.add("default");
        } else {
            driverNoList = driverAuth.records().stream().map(item -> item.getString("driver_no_")).toList();
        }
        //识别搜索框内容
        if (headIn.hasValue("sql_text_")) {
            // Strips one leading "[" and one trailing "]". Text containing any ASCII letter or
            // digit is treated as a cars_ list, anything else as a driver name, e.g. "[AB12]"
            // becomes cars_ "AB12".
            String text = headIn.getString("sql_text_").replaceAll("^\\[|\\]$", "");
            String reg = ".*[a-zA-Z0-9].*";
            if (text.matches(reg)) {
                headIn.setValue("cars_", text);
            } else {
                headIn.setValue("search_driver_name_", text);
            }
        }
        //根据套账中所有车辆,筛选
        MysqlQuery carAllQuery = new MysqlQuery(handle);
        // Loads every car of the corp, including trailers and disabled cars, as a lookup map for
        // details and for bound trailers; it is narrowed to authorized plates only when the user's
        // open-auth flag asks for it.
        carAllQuery.add("select car_no_,car_num_,fleet_num_,load_status_,approved_load_,car_type_,trans_lic_years_,");
        carAllQuery.add("affiliated_type_,sort_,color_code_,mandatory_scrap_date_,certificate_date_ from %s", "p_car_registration");
        SqlWhere carAllWhere = carAllQuery.addWhere();
        carAllWhere.eq("corp_no_", handle.getCorpNo());
        if (ResourceAuthUtils.getUserOpenAuth(handle).getCarAssignAuth_()) {
            carAllWhere.in("car_num_", carList);
        }
        carAllWhere.build();
        // Grouping by car_no_ leaves one row per car_no_, which Collectors.toMap needs because it
        // throws on a duplicate key.
        carAllQuery.add("group by car_no_");
        carAllQuery.openReadonly();
        Map<String, DataRow> carAllMap = carAllQuery.records().stream()
                .collect(Collectors.toMap(item -> item.getString("car_no_"), item -> item));
        // No visible cars at all returns an empty ok DataSet before any binding queries run.
        if (Utils.isEmpty(carAllMap)) {
            return new DataSet().setOk();
        }

        //根据套账中所有在线车辆
        MysqlQuery carQuery = new MysqlQuery(handle);
        // Candidate cars: not 挂车厢, with a non-empty, non-null fleet, and not 已停用; the optional
        // filters below narrow this set further.
        carQuery.add("select car_no_ from %s", "p_car_registration");
        SqlWhere carWhere = carQuery.addWhere();
        carWhere.eq("corp_no_", handle.getCorpNo())
                .neq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.挂车厢)
                .neq("fleet_num_", "").isNull("fleet_num_", false)
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        // 根据插件限定经营类型
        if (plugins.isPresent()) {
            // The plugin's list restricts affiliated_type_ with an IN clause.
            carWhere.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        if (ResourceAuthUtils.getUserOpenAuth(handle).getCarAssignAuth_()) {
            carWhere.in("car_num_", carList);
        }
        if (headIn.hasValue("vehicle_fabric_")) {
            carWhere.eq("vehicle_fabric_", headIn.getInt("vehicle_fabric_"));
        }
        if (headIn.hasValue("search_fleet_num_")) {
            carWhere.eq("fleet_num_", headIn.getString("search_fleet_num_"));
        }
        if (headIn.hasValue("car_type_")) {
            carWhere.eq("car_type_", headIn.getString("car_type_"));

        }
        if (headIn.hasValue("car_num_")) {
            carWhere.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }
        // affiliated equal to the 挂靠 ordinal keeps only 挂靠 cars, "-1" keeps every other type, and
        // any other value adds no condition.
        if (headIn.hasValue("affiliated")) {
            if (headIn.getInt("affiliated") == PCarRegistrationEntity.AffiliatedType.挂靠.ordinal()) {
                carWhere.eq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠);
            } else if ("-1".equals(headIn.getString("affiliated"))) {
                carWhere.neq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠);
            }
        }
        carWhere.build();
        if (!Utils.isEmpty(sendedCars)) {
            // Added after build() so it extends the WHERE clause; the excluded car numbers are
            // joined into the SQL text as quoted literals.
            carQuery.add("and car_no_ not in ('" + String.join("','", sendedCars) + "')");
        }
        carQuery.openReadonly();
        // distinct() guards against repeated car_no_ values before the list is used in the IN
        // clauses below.
        List<String> carNoList = carQuery.records().stream().map(item -> item.getString("car_no_")).distinct().toList();
        // With no candidate cars, the empty query itself is returned as the result.
        if (Utils.isEmpty(carNoList)) {
            return carQuery.setOk();
        }
        //根据车辆编号查询对应司机
        MysqlQuery driverBindQuery = new MysqlQuery(handle);
        // Looks up the currently bound driver for each candidate car. Grouping by car_no_ yields
        // one row per car, so toMap keeps one driver per car.
        driverBindQuery.add("select car_no_,driver_no_ from %s", "p_driver_binding_record");
        driverBindQuery.addWhere().eq("corp_no_", handle.getCorpNo())
                .in("car_no_", carNoList)
                .eq("current_binding_", true)
                .eq("binding_status_", BindingStatus.已绑定)
                .build();
        driverBindQuery.add("group by car_no_");
        driverBindQuery.openReadonly();
        //car_no_--driver_no_Map
        LinkedHashMap<String, String> driverBindMap = driverBindQuery.toMap("car_no_", "driver_no_");
        //根据车辆编号查询对应绑定车辆
        MysqlQuery carBindQuery = new MysqlQuery(handle);
        // binding_no_ holds the car_no_ of the car bound to this head; it is later resolved
        // through carAllMap to fill car_body_no_ and car_body_num_.
        carBindQuery.add("select car_no_,binding_no_ from %s", "p_car_binding");
        carBindQuery.addWhere().eq("corp_no_", handle.getCorpNo())
                .in("car_no_", carNoList)
                .eq("current_binding_", true)
                .build();
        carBindQuery.add("group by car_no_");
        carBindQuery.openReadonly();
        LinkedHashMap<String, String> carBindMap = carBindQuery.toMap("car_no_", "binding_no_");
        //根据司机编号查询司机详情
        MysqlQuery driverQuery = new MysqlQuery(handle);
        // Loads drivers that are not 已停用, optionally by a fuzzy name match; a bound driver
        // filtered out here leaves its car without driver fields, or drops the car when searching
        // by name.
        driverQuery.add("select driver_no_,name_ as driver_name_,phone_num_,type_,driver_user_code_ from %s", "p_driver_info");
        SqlWhere driverWhere = driverQuery.addWhere();
        driverWhere.eq("corp_no_", handle.getCorpNo()).neq("status_", DriverStatus.已停用);
        if (headIn.hasValue("search_driver_name_")) {
            driverWhere.like("name_", headIn.getString("search_driver_name_"), SqlWhere.LinkOptionEnum.All);
        }
        //判断司机是否在资源权限下
        if (ResourceAuthUtils.getUserOpenAuth(handle).getDriverAssignAuth_()) {
            // With driver assignment enabled, only drivers in the authorized list are kept; the
            // "default" entry applies when the user has no driver authorizations.
            driverWhere.in("driver_no_", driverNoList);
        }
        driverWhere.build();
        driverQuery.openReadonly();
        // toMap has no merge function here, so a driver_no_ returned twice would make it throw
        // IllegalStateException.
        Map<String, DataRow> driverAllMap = driverQuery.records().stream()
                .collect(Collectors.toMap(item -> item.getString("driver_no_"), item -> item));
        //车队数据
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        //车辆类型数据
        BatchCache<CarTypeEntity> categories = EntityQuery.findBatch(handle, CarTypeEntity.class);
        //从ERP所有车辆中匹配查询
        carQuery.first();
        // Collects one output row per candidate car that also appears in carAllMap.
        DataSet dataSet = new DataSet();
        while (carQuery.fetch()) {
            String carNo = carQuery.getString("car_no_");
            //不在资源权限下车辆清除
            if (!carAllMap.containsKey(carNo)) {
                // Candidates missing from carAllMap are skipped; both queries use the same corp
                // and car-assignment filters.
                continue;
            }
            DataRow carRow = carAllMap.get(carNo);
            // Car type and fleet codes are turned into names through the batch caches loaded once
            // above, so no query runs per car.
            String carType = categories.getOrDefault(CarTypeEntity::getName_, carRow.getString("car_type_"));
            String fleetNum = deptList.getOrDefault(DeptEntity::getCode_, carRow.getString("fleet_num_"));
            String fleetName = deptList.getOrDefault(DeptEntity::getName_, carRow.getString("fleet_num_"));
            //根据车辆编号填充绑定车辆信息
            DataRow carBodyRow = new DataRow();
            // carBodyRow stays an empty DataRow when the car has no current binding or the bound
            // car is not in carAllMap; the hasValue checks below then skip the body fields.
            if (!Utils.isEmpty(carBindMap)) {
                if (carBindMap.containsKey(carNo)) {
                    if (carAllMap.containsKey(carBindMap.get(carNo))) {
                        carBodyRow = carAllMap.get(carBindMap.get(carNo));
                    }
                }
            }
            // driverData is true only when the car has a bound driver who also passed the driver
            // query filters.
            boolean driverData = false;
            DataRow driverRow = new DataRow();
            if (!Utils.isEmpty(driverBindMap)) {
                if (driverBindMap.containsKey(carNo)) {
                    if (!Utils.isEmpty(driverAllMap)) {
                        if (driverAllMap.containsKey(driverBindMap.get(carNo))) {
                            driverData = true;
                            driverRow = driverAllMap.get(driverBindMap.get(carNo));
                        }
                    }
                }
            }
            DataRow row = new DataRow();
            row.setValue("affiliated_type_", carRow.getString("affiliated_type_"));
            row.setValue("sort_", carRow.getInt("sort_"));
            // When searching by driver name, cars without a matching bound driver are dropped
            // entirely; otherwise every car is kept and driver fields are added only when
            // available.
            if (headIn.hasValue("search_driver_name_")) {
                if (driverData) {
                    row.setValue("driver_no_", driverRow.getString("driver_no_"))
                            .setValue("driver_user_code_", driverRow.getString("driver_user_code_"))
                            .setValue("driver_name_", driverRow.getString("driver_name_"))
                            .setValue("phone_num_", driverRow.getString("phone_num_"))
                            .setValue("type_", driverRow.getString("type_"))
                            .setValue("lb_name_", carType)
                            .setValue("fleet_num_", fleetNum)
                            .setValue("Name_", fleetName)
                            .setValue("car_no_", carRow.getString("car_no_"))
                            .setValue("car_num_", carRow.getString("car_num_"))
                            .setValue("mandatory_scrap_date_", carRow.getString("mandatory_scrap_date_"))
                            .setValue("certificate_date_", carRow.getString("certificate_date_"))
                            .setValue("trans_lic_years_", carRow.getInt("trans_lic_years_"))
                            .setValue("color_code_", carRow.getString("color_code_"));
                    if (carBodyRow.hasValue("car_no_") && carBodyRow.hasValue("car_num_")) {
                        row.setValue("car_body_no_", carBodyRow.getString("car_no_"))
                                .setValue("car_body_num_", carBodyRow.getString("car_num_"));
                    }
                    // The approved load comes from the bound trailer when it has one, otherwise
                    // from the car itself.
                    row.setValue("approved_load_", carBodyRow.hasValue("approved_load_") ? carBodyRow.getString("approved_load_") : carRow.getString("approved_load_"));
                    dataSet.createDataRow().copyValues(row);
                }
            } else {
                row.setValue("lb_name_", carType)
                        .setValue("fleet_num_", fleetNum)
                        .setValue("Name_", fleetName)
                        .setValue("car_no_", carRow.getString("car_no_"))
                        .setValue("car_num_", carRow.getString("car_num_"))
                        .setValue("mandatory_scrap_date_", carRow.getString("mandatory_scrap_date_"))
                        .setValue("certificate_date_", carRow.getString("certificate_date_"))
                        .setValue("trans_lic_years_", carRow.getInt("trans_lic_years_"))
                        .setValue("color_code_", carRow.getString("color_code_"));
                if (carBodyRow.hasValue("car_no_") && carBodyRow.hasValue("car_num_")) {
                    row.setValue("car_body_no_", carBodyRow.getString("car_no_"))
                            .setValue("car_body_num_", carBodyRow.getString("car_num_"));
                }
                row.setValue("approved_load_", carBodyRow.hasValue("approved_load_") ? carBodyRow.getString("approved_load_") : carRow.getString("approved_load_"));
                if (driverData) {
                    row.setValue("driver_no_", driverRow.getString("driver_no_"))
                            .setValue("driver_user_code_", driverRow.getString("driver_user_code_"))
                            .setValue("driver_name_", driverRow.getString("driver_name_"))
                            .setValue("phone_num_", driverRow.getString("phone_num_"))
                            .setValue("type_", driverRow.getString("type_"));
                }
                dataSet.createDataRow().copyValues(row);
            }
        }

        // SearchText_ filters in memory and keeps a row when driver name, phone or plate contains
        // the text.
        if (headIn.hasValue("SearchText_")) {
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataSet.getString("driver_name_").contains(headIn.getString("SearchText_"))) {
                    if (!dataSet.getString("phone_num_").contains(headIn.getString("SearchText_"))) {
                        if (!dataSet.getString("car_num_").contains(headIn.getString("SearchText_"))) {
                            dataSet.delete();
                        }
                    }
                }
            }
        }

        DataSet dataOut = new DataSet();
        // cars_ is a list of terms. A row is copied once, at the first term that matches its
        // driver name, phone or plate; rows matching no term are left out.
        if (headIn.hasValue("cars_")) {
            dataSet.first();
            while (dataSet.fetch()) {
                // Full-width commas become commas, spaces are removed and brackets stripped, e.g.
                // "[AB1， CD2]" becomes "AB1,CD2" and splits into AB1 and CD2.
                String str = headIn.getString("cars_").replaceAll("，", ",").replaceAll(" ", "").replaceAll("^\\[|\\]$", "");
                List<String> wheres = Arrays.asList(str.split(","));
                for (int i = 0; i < wheres.size(); i++) {
                    String searchText = wheres.get(i);
                    if (dataSet.getString("driver_name_").contains(searchText)) {
                        dataOut.createDataRow().copyValues(dataSet.current());
                        break;
                    }
                    if (dataSet.getString("phone_num_").contains(searchText)) {
                        dataOut.createDataRow().copyValues(dataSet.current());
                        break;
                    }
                    if (dataSet.getString("car_num_").contains(searchText)) {
                        dataOut.createDataRow().copyValues(dataSet.current());
                        break;
                    }
                }
            }
        } else {
            // Without cars_, the whole filtered set is copied across through its JSON form.
            dataOut.setJson(dataSet.json());
        }

        // loadTotal caps the output, defaulting to 500 when empty; e.g. 600 rows with no loadTotal
        // delete rows 501 to 600.
        int maxRecords = Utils.isEmpty(headIn.getString("loadTotal")) ? 500 : headIn.getInt("loadTotal");
        int count = 0;
        while (dataOut.fetch()) {
            if (++count > maxRecords) {
                dataOut.delete();
            }
        }
        dataOut.first();
        while (dataOut.fetch()) {
            // show_type_ is the highest expiration ordinal of the two license checks, 0 when both
            // are 尚未过期. license_info_ joins the flagged licenses with a newline, e.g. both flagged
            // gives "行驶证…\n道路运输证…".
            int showType = 0;
            String licenseInfo = "";
            LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(dataOut.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Lang.as("行驶证") + expEnum.name();
            }
            expEnum = LicenseExpirationCheckUtils.checkTransportLicense(dataOut.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo += Lang.as("道路运输证") + expEnum.name();
            }
            dataOut.setValue("show_type_", showType)
                    .setValue("license_info_", licenseInfo);
        }
        // Only requests with obj_tb_no_ ask the plugin to fill location forecasts; the sort below
        // also orders by forecast_.
        if (headIn.hasValue("obj_tb_no_")) {
            Optional<Plugin_SvrPCarRegistration_fpl> plugin = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
            if (plugin.isPresent()) {
                plugin.get().searchAllLoad_CarLocationForecast(handle, headIn, dataOut);
            }
        }
        dataOut.first();
        // Sorted by sort_ descending, then affiliated type, fleet and forecast ascending; total_
        // is counted after the cap, so it never exceeds the cap.
        dataOut.setSort("sort_ desc", "affiliated_type_", "fleet_num_", "forecast_ asc");
        dataOut.head().setValue("total_", dataOut.size());
        return dataOut.setState(1);
    }


    /**
     * Adds one car after format checks, with a unique plate, today's certificate date and a car
     * type resolved by name or created. It then binds uploaded driving-license images and lets the
     * plugin sync.
     */
    @Description("新增车辆(可同时增加附件)")
    @DataValidates({
            @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空"),
    })
    public DataSet append2(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {

        // Trims every field of headIn in place and throws on badly formatted dimensions, so later
        // checks see the trimmed values.
        checkParameter(headIn);

        DataSet dataOut = new DataSet();
        // Plates are trimmed and upper-cased. Length faults return an error DataSet with
        // field_name_ pointing at car_num_ instead of throwing.
        String carNum = Utils.trim(headIn.getString("car_num_")).toUpperCase();
        if (carNum.length() < 7 || carNum.length() > 8) {
            dataOut.setMessage(Lang.as("车牌号长度必须是7位或8位"));
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        } else {
            // The first character must pass VehiclePlateUtil.isMacthArea1; the message quotes that
            // character.
            if (!Utils.isEmpty(carNum) && !VehiclePlateUtil.isMacthArea1(carNum)) {
                dataOut.setMessage(String.format(Lang.as("车牌号省份简称 %s 有误，请核对车牌号并修改"), carNum.substring(0, 1)));
                dataOut.append().setValue("field_name_", "car_num_");
                return dataOut.setError();
            }
        }
        //校验北斗证芯号
        String chipNo = headIn.getString("chip_no_").trim();
        // A chip number, when given, must be "*", exactly 13 characters and "*", so 15 characters
        // in total, because matches needs the whole string to fit.
        if (!Utils.isEmpty(chipNo) && !chipNo.matches("\\*.{13}\\*")) {
            dataOut.setMessage(Lang.as("证芯号前后为*，中间为长度为13位的编号"));
            dataOut.append().setValue("field_name_", "chip_no_");
            return dataOut.setError();
        }
        //校验车牌号是否存在
        EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class, (SqlWhere where) -> {
            where.eq("car_num_", carNum);
        });
        // A plate already registered in this account throws, unlike the format checks above, which
        // return error DataSets.
        if (carInfo.isPresent()) {
            throw new DataValidateException(String.format(Lang.as("车牌号 %s 在当前帐套中已存在，不允许重复添加"), carNum));
        }

        // Overwrites any incoming certificate_date_ with today's date.
        headIn.setValue("certificate_date_", new FastDate());//系统注册绑定时填入发证日期的值
        //车辆类型
        String carTypeName = Lang.as("默认车辆类型");
        String carTypeCode = "";
        // The fleet name, when sent, is copied as it is into fleet_num_ without looking up a dept
        // code.
        if (headIn.hasValue("fleet_num__name")) {
            headIn.setValue("fleet_num_", headIn.getValue("fleet_num__name"));
        }

        // Without car_type__name the localized default type name is used, and it is created below
        // if missing.
        if (headIn.hasValue("car_type__name")) {
            carTypeName = headIn.getString("car_type__name");
        }
        //车辆类型转换code
        DataSet carType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", carTypeName)).elseThrow();
        // A type name that is not found is created through SvrCarTypeBase.append, so carTypeCode
        // comes from either the search result or the newly created type.
        if (carType.eof()) {
            //如果没有查询到车辆类型则新增
            carType = FplServices.SvrCarTypeBase.append.callLocal(handle, DataRow.of("name_", carTypeName, "enable_", true)).elseThrow();
        }
        if (!carType.eof()) {
            carTypeCode = carType.getString("code_");
        }
        headIn.setValue("car_type_", carTypeCode);
        // The base append assigns the car_no_, which is read back from its output below; a failure
        // throws with the service message.
        ServiceSign svrAppend = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, headIn);
        if (svrAppend.isFail()) {
            throw new DataValidateException(svrAppend.message());
        }
        //行驶证正反面绑定附件
        dataOut = svrAppend.dataOut();
        String carNo = dataOut.getString("car_no_");
        // object_id_ followed by the 行驶证 ordinal lists uploaded front images; they and the 行驶证反面
        // list are bound to the new car_no_ through EnclsureUtils.
        if (headIn.hasValue("object_id_" + PAccessorysEntity.ObjType.行驶证.ordinal())) {
            List<String> objectID4 = Arrays.asList(headIn.getString("object_id_" + PAccessorysEntity.ObjType.行驶证.ordinal()).split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.行驶证, PAccessorysEntity.Type.车辆, carNo, objectID4);
        }
        if (headIn.hasValue("object_id_" + PAccessorysEntity.ObjType.行驶证反面.ordinal())) {
            List<String> objectID23 = Arrays.asList(headIn.getString("object_id_" + PAccessorysEntity.ObjType.行驶证反面.ordinal()).split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.行驶证反面, PAccessorysEntity.Type.车辆, carNo, objectID23);
        }
        //同步插件
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        // The plugin sync runs only after the car and its attachments have been saved.
        if (plugins.isPresent()) {
            plugins.get().append2_sync(handle, carNo, carNum);
        }
        return dataOut.setOk();
    }

    /**
     * Returns the code of the dept named by the localized default fleet name. If there is none, it
     * creates one marked as a fleet and 自营 and returns the new code_; the lookup depends on the
     * current language's text.
     */
    private String getFleetNum(IHandle handle) throws ServiceExecuteException {
        String deptName = Lang.as("默认车队");
        EntityOne<DeptEntity> entity = EntityOne.open(handle, DeptEntity.class, (SqlWhere where) -> {
            where.eq("Name_", deptName);
        });
        if (entity.isPresent()) {
            return entity.get().getCode_();
        } else {
            DataRow row = new DataRow();
            row.setValue("Name_", deptName);
            row.setValue("Remark_", Lang.as("生成的默认车队"));
            row.setValue("Depute_", false);
            row.setValue("fleet_", true);
            row.setValue("affiliated_type_", FplDeptEntity.AffiliatedType.自营);
            DataSet dataSet = FplServices.SvrDept.append.callLocal(handle, row).elseThrow();
            return dataSet.head().getString("code_");
        }
    }

    /**
     * Quick add by plate for fast shipping. Defaults are taken from the first energy category,
     * first car type and first dept, a default fleet is created when there is no dept, and the car
     * is inserted only when the plate is new.
     */
    @Description("根据车牌号,新增车辆信息,用于快速发货功能")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet appendCarNum(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        //车牌号
        String carNum = Utils.trim(headIn.getString("car_num_")).toUpperCase();
        //验证车牌号
        DataValidateException.stopRun(Lang.as("车牌号不规范"), !VehiclePlateUtil.verify(carNum));

        //默认车辆类型
        String carType = "";
        //默认车队
        String fleetNum = "";
        //默认车辆能源类型
        String carEnergyType = "";

        // Energy categories come from the shared category API with a fixed corp_no_; the first
        // row's code_ becomes the default, and a failed call throws RuntimeException.
        DataSet categorySet = CspServer.target(ApiCategoryCommon.class)
                .search(handle, DataRow.of(
                "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                "disable_", false,
                "corp_no_", "000000"
        ).toDataSet());
        if (categorySet.isFail()) {
            throw new RuntimeException(categorySet.message());
        }
        if (!categorySet.eof()) {
            carEnergyType = categorySet.getString("code_");
        }
        //获取车辆类型
        ServiceSign sign = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("max_record", 1));
        // The car type search asks for one record; a failed or empty result leaves carType empty
        // without an error.
        if (sign.isOk() && !sign.dataOut().eof()) {
            carType = sign.dataOut().getString("code_");
        }
        //获取车队
        EntityMany<DeptEntity> deptOpen = EntityMany.open(handle, DeptEntity.class);
        // The first dept in the account becomes the fleet, whether or not it is marked as a fleet.
        if (deptOpen.isPresent()) {
            fleetNum = deptOpen.dataSet().current().getString("Code_");
        }
        //如果默认查询车队为空，就执行添加默认车队逻辑
        if (Utils.isEmpty(fleetNum)) {
            // Only when the account has no dept at all is a default fleet created through
            // appendDept.
            DataSet deptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", Lang.as("默认车队"), "Depute_", false)).elseThrow();
            if (!deptSvr.eof()) {
                fleetNum = deptSvr.current().getString("code_");
            }
        }
        // Effectively final copies, because the orElseInsert lambda cannot capture the reassigned
        // locals.
        String carTypes = carType;
        String fleetNums = fleetNum;
        String carEnergyTypes = carEnergyType;
        // Looks up the plate in this account; orElseInsert below writes a new row only when none
        // is found, and an existing car is left unchanged.
        EntityOne<PCarRegistrationEntity> open = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", carNum);
        });
        //不存在，则新增车辆
        open.orElseInsert(item -> {
            // getCarNo draws random numbers until one is not yet in p_car_registration.
            item.setCarNo_(SvrPCarRegistration.getCarNo(handle));
            item.setCarNum_(carNum);
            item.setRegistrationDate_(new Datetime());
            //车辆类型
            item.setCarType_(carTypes);
            //车队
            item.setFleetNum_(fleetNums);
            //车身颜色
            item.setCarColor_(Lang.as("黑色"));
            //车宽
            item.setCarWidth_(3.0);
            // Dimensions, weights and load are fixed defaults; only license number, car id code,
            // issue date, issuing authority and plate color come from the request.
            item.setLicenseNo_(headIn.getString("license_no_"));
            //整备质(吨)
            item.setTotalMass_(28.0);
            item.setCarLength_(13.5);
            //车高(米)
            item.setCarHeight_(4.0);
            //识别代码
            item.setCarIdCode_(headIn.getString("car_id_code_"));
            //核定载重(吨)
            item.setApprovedLoad_(99.0);
            //发证日期
            item.setDateOfIssue_(headIn.getDatetime("date_of_issue_"));
            //车辆能源类型
            item.setCarEnergyType_(carEnergyTypes);
            //核定机构
            item.setIssuingAuthority_(headIn.getString("issuing_authority_"));
            //运载
            item.setLoad_status_(PCarRegistrationEntity.LoadStatus.运载.ordinal());
            // New cars start 使用中, 运载, 企业认证, 挂靠 and 未知, with the GPS platform set to 其他.
            item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
            //企业认证
            item.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());
            item.setColorCode_(headIn.getInt("color_code_"));

            //默认挂靠
            item.setAffiliatedType_(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
            //默认未知
            item.setAcquisition_status_(PCarRegistrationEntity.AcquisitionStatus.未知);

            item.setGpsPlatform_(GPSPlatformType.其他.name());

            // A plate ending in 挂 is stored as 挂车厢, any other as 货车头.
            item.setVehicleFabric(carNum.endsWith("挂") ?
                    BaseCarInfoEntity.VehicleFabric.挂车厢 : BaseCarInfoEntity.VehicleFabric.货车头);
        });

        //同步插件
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        // The plugin sync runs even when the plate already existed and no insert happened; it gets
        // the defaulted type and energy codes, not the plate.
        if (plugins.isPresent()) {
            plugins.get().appendCarNum_sync(handle, headIn, carType, carEnergyType);
        }
        // Returns the inserted row or the existing one that was found.
        return open.dataSet().setState(1);
    }


    /**
     * Loads one car by car_no_, throwing DataQueryException if it is absent, and adds display
     * names for type, energy type and fleet.
     */
    @Description("获取车辆登记管理")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String carNo = headIn.getString("car_no_");
        DataSet dataSet = EntityOne.open(handle, PCarRegistrationEntity.class, carNo).isEmptyThrow(
                () -> new DataQueryException(String.format(Lang.as("该车辆 car_no_: %s 不存在"), carNo))).dataSet();

        // disableStorage keeps the added old_car_num_ field, a copy of the current plate, from
        // being written back to the entity.
        dataSet.disableStorage().setValue("old_car_num_", dataSet.getString("car_num_"));

        if (!dataSet.eof()) {
            setDataSet(handle, headIn, dataSet);
        }
        return dataSet.setState(1);
    }

    @Description("根据车辆编号或者车牌号查询车辆信息")
    public DataSet downloadCarNo(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        // With corpNo, the search runs remotely under a RemoteToken for that account; otherwise it
        // runs locally in the caller's account.
        if (headIn.hasValue("corpNo")) {
            resultSet = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(handle, headIn.getString("corpNo")), headIn)
                    .elseThrow();
        } else {
            resultSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, headIn).elseThrow();
        }
        return resultSet.setOk();
    }

    @Description("查询车辆在示例平台是否进行过认证")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet queryCarCertification(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet dataSet = new DataSet();
        // Searches the account named by StdCommon.PLATFORM_240440 by plate. auth_type_ is true
        // only when the first match is 官方认证, and false when there is no match or any other auth
        // type.
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(handle, StdCommon.PLATFORM_240440),
                        DataRow.of("car_num_", headIn.getString("car_num_")))
                .elseThrow();
        if (carSet.eof()) {
            dataSet.head().setValue("auth_type_", false);
        } else {
            if (carSet.getEnum("auth_type_", PCarRegistrationEntity.Authtype.class) == PCarRegistrationEntity.Authtype.官方认证) {
                dataSet.head().setValue("auth_type_", true);
            } else {
                dataSet.head().setValue("auth_type_", false);
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Saves edits to a car's certificates: it authorizes the user on the plate, validates plate
     * and chip, resolves or creates car type and fleet, replaces six kinds of attachments,
     * modifies the car and re-binds the driver when the fleet changes.
     */
    @Description("根据车辆编号修改车辆证件信息(识图录入使用)")
    @DataValidates({
            @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空"),
            @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
    })
    public DataSet saveCarcertificateNew(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, DataValidateException, DataQueryException {

        // Trims every field in place; that is why car_num_ and chip_no_ are already trimmed when
        // read below.
        checkParameter(headIn);

        // Grants the current user 已授权 on this plate before any validation; the batchSave result is
        // not checked, so the grant is attempted even when later checks fail.
        DataSet resourceSet = new DataSet();
        resourceSet.head().setValue("status_", CarResourceAuthEntity.CarResourceStatus.已授权).setValue("user_code_", handle.getUserCode());
        resourceSet.append().setValue("car_num_", headIn.getString("car_num_"));
        AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, resourceSet);
        String carNum = headIn.getString("car_num_").trim();
        String carNo = headIn.getString("car_no_");
        DataSet dataOut = new DataSet();
        // The province check runs before the length check here, the reverse of append2, so an
        // empty plate reaches the length error.
        if (!Utils.isEmpty(carNum) && !VehiclePlateUtil.isMacthArea1(carNum)) {
            dataOut.setMessage(String.format(Lang.as("车牌号省份简称 %s 有误，请核对车牌号并修改"), carNum.substring(0, 1)));
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        }

        if (carNum.length() < 7 || carNum.length() > 8) {
            dataOut.setMessage(Lang.as("车牌号长度必须是7位或8位"));
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        } else {
            EntityOne<PCarRegistrationEntity> carCheck = EntityOne.open(handle, PCarRegistrationEntity.class, (SqlWhere where) -> {
                where.eq("car_num_", carNum);
            });
            // The plate may already exist only on this same car_no_; belonging to another car
            // throws.
            if (carCheck.isPresent() && !carCheck.get().getCarNo_().equals(headIn.getString("car_no_"))) {
                throw new DataQueryException(String.format(Lang.as("车牌号 %s 已存在"), carNum));
            }
            //校验北斗证芯号
            String chipNo = headIn.getString("chip_no_").trim();
            if (!Utils.isEmpty(chipNo) && !chipNo.matches("\\*.{13}\\*")) {
                dataOut.setMessage(Lang.as("证芯号前后为*，中间为长度为13位的编号"));
                dataOut.append().setValue("field_name_", "chip_no_");
                return dataOut.setError();
            }
        }

        EntityOne<PCarRegistrationEntity> carOne = EntityOne.open(handle, PCarRegistrationEntity.class, (SqlWhere where) -> {
            where.eq("car_num_", carNum);
        }).isEmptyThrow(() -> {
            return new DataQueryException(Lang.as("车辆信息不存在"));
        });
        // The stored fleet is kept from before the save so it can be compared with the new dept
        // code afterwards.
        PCarRegistrationEntity carEntity = carOne.get();
        //重新保存前的部门（车队）
        String oldDeptCode = carEntity.getFleetNum_();
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            // The plugin may add its own validation and throw before anything is modified.
            plugins.get().saveCarcertificateNew_dataValidate(handle, headIn);
        }
        //维护车辆类型
        if (headIn.hasValue("car_type__name")) {
            // An unknown type name is created through SvrCarType.append, and its code_ replaces
            // car_type_ in headIn.
            String carTypeName = headIn.getString("car_type__name");
            DataSet carType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", carTypeName)).dataOut();
            if (!carType.eof()) {
                headIn.setValue("car_type_", carType.getString("code_"));
            } else {
                DataSet carType1 = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", carTypeName)).dataOut();
                headIn.setValue("car_type_", carType1.getString("code_"));
            }
        }
        //维护新车队
        DataSet dept = new DataSet();
        // deptCode stays empty when no fleet name is sent, which also skips the driver re-binding
        // below.
        String deptCode = "";
        if (headIn.hasValue("fleet_num__name")) {
            String fleetName = headIn.getString("fleet_num__name");
            // The fleet is found by name through downloadDeptInfo, or created as a non-deputed
            // fleet dept; a non-empty Code_ replaces fleet_num_.
            dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName)).elseThrow();
            if (!dept.eof()) {
                deptCode = dept.getString("Code_");
            } else {
                dept = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", fleetName, "Depute_", false, "fleet_", true)).elseThrow();
                deptCode = dept.getString("Code_");
            }
            if (!Utils.isEmpty(deptCode)) {
                headIn.setValue("fleet_num_", deptCode);
            }
        }

        DataRow row1 = new DataRow();
        row1.copyValues(headIn);
        //行驶证等证件绑定附件
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.行驶证.ordinal());
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.行驶证反面.ordinal());
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.道路运输证.ordinal());
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.人车合影.ordinal());
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.托管协议.ordinal());
        uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.招投标文件.ordinal());
        //行驶证等证件绑定附件 END


        //修改车辆信息
        dataOut = FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, headIn).elseThrow();

        //如果部门（车队）变更了，就更新车辆绑定司机
        if (!Utils.isEmpty(oldDeptCode) && !Utils.isEmpty(deptCode) && !oldDeptCode.equals(deptCode)) {
            //更新车辆绑定的司机
            EntityMany<PDriverBindingRecordEntity> bindMany = EntityMany.open(handle, PDriverBindingRecordEntity.class, sql -> {
                sql.eq("car_no_", carEntity.getCarNo_())
                        .eq("binding_status_", BindingStatus.已绑定)
                        .eq("current_binding_", true);
            });
            // Only when the fleet actually changed, and only for the first current 已绑定 record, is
            // updateStaffBind called with that driver's user code.
            if (bindMany.isPresent()) {
                FplServices.SvrDriverCarBinding.updateStaffBind.callLocal(handle,
                        DataRow.of("car_num_", carNum, "driver_user_code_", bindMany.get(0).getDriverUserCode_()));
            }
        }
        //其它补充操作
        if (plugins.isPresent()) {
            // The plugin's extra step runs after the modify and the re-binding.
            plugins.get().saveCarcertificateNew_otherOpera(handle, headIn);
        }
        return dataOut.setOk();
    }

    /**
     * Normalizes and validates a request row in place. It throws one DataValidateException that
     * lists every dimension field that fails the format.
     */
    private void checkParameter(DataRow headIn) throws DataValidateException {
        // Each field is rewritten as its trimmed string form, so non-string values become strings
        // from here on.
        headIn.getFields().forEach(field -> {
            headIn.setValue(field.code(), headIn.getString(field.code()).trim());
        });

        // Accepts 1 or 2 integer digits with an optional 1 to 3 decimals, and rejects a leading
        // "00": "13.5" and "0.5" pass, "100", "00.5" and "12.3456" fail.
        String regexFloat = "^(?!0{2})\\d{1,2}(\\.\\d{1,3})?$";
        StringBuffer sb = new StringBuffer();
        if (headIn.hasValue("car_length_") && !headIn.getString("car_length_").matches(regexFloat)) {
            sb.append(Lang.as("车长支持2位整数保留3位小数、"));
        }
        if (headIn.hasValue("car_width_") && !headIn.getString("car_width_").matches(regexFloat)) {
            sb.append(Lang.as("车宽支持2位整数保留3位小数、"));
        }
        if (headIn.hasValue("car_height_") && !headIn.getString("car_height_").matches(regexFloat)) {
            sb.append(Lang.as("车高支持2位整数保留3位小数、"));
        }
        if (headIn.hasValue("approved_load_") && !headIn.getString("approved_load_").matches(regexFloat)) {
            sb.append(Lang.as("核定载重支持2位整数保留3位小数、"));
        }

        // Removes the trailing "、" separator before throwing, so e.g. two failures become
        // "车长…、车宽…".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf("、"));
            throw new DataValidateException(sb.toString());
        }
    }

    /**
     * Lists 使用中 cars of the corp, optionally by fleet, plate, status and plugin affiliated types,
     * capped at maxRecord or 500. It adds the currently bound driver's name, number and phone.
     */
    @Description("根据车辆列表")
    public DataSet getCarsByDeptCode(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("status_", PCarRegistrationEntity.CarStatus.使用中.ordinal());
        if (headIn.hasValue("dept_code_")) {
            where.eq("fleet_num_", headIn.getString("dept_code_"));
        }
        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getInt("status_"));
        }

        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        where.build();
        // maxRecord is used as given; without it the query is capped at 500 rows.
        if (headIn.hasValue("maxRecord")) {
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.open();

        // With no cars, the empty query is returned before the binding query, which would
        // otherwise get an empty IN list.
        if (query.eof()) {
            return query.setOk();
        }
        Set<String> carNos = query.records().stream().map(row -> row.getString("car_no_"))
                .collect(Collectors.toSet());

        MysqlQuery queryBindDriver = new MysqlQuery(handle);
        // The inner join keeps only bindings whose driver exists in p_driver_info.
        queryBindDriver.add("select bd.car_no_,di.name_,di.driver_no_,di.phone_num_ from %s bd", "p_driver_binding_record");
        queryBindDriver.add("inner join %s di on bd.corp_no_=di.corp_no_ and di.driver_no_=bd.driver_no_", "p_driver_info");
        queryBindDriver.addWhere().eq("bd.corp_no_", handle.getCorpNo())
                .in("bd.car_no_", carNos)
                .eq("bd.binding_status_", BindingStatus.已绑定.ordinal())
                .eq("bd.current_binding_", true)
                .build();
        queryBindDriver.openReadonly();
        LinkedHashMap<String, String> bindMaps = new LinkedHashMap<>();
        // Packs name, driver_no_ and phone into one comma-joined string per car; when a car has
        // several current bindings, the last row read wins.
        queryBindDriver.forEach(item -> {
            bindMaps.put(item.getString("car_no_"), String.join(",", item.getString("name_"), item.getString("driver_no_"),item.getString("phone_num_")));
        });


        while (query.fetch()) {
            // Rows without car_no_ are skipped because they cannot be matched in the binding map.
            if (!query.current().hasValue("car_no_")) {
                continue;
            }
            String driverInfo = bindMaps.get(query.getString("car_no_"));
            if (!Utils.isEmpty(driverInfo)) {
                // split with limit -1 keeps trailing empty parts, e.g. "A,D01," gives
                // ["A","D01",""], so index 2 exists even when the phone is empty.
                query.setValue("driver_name_", driverInfo.split(",", -1)[0]);
                query.setValue("driver_no_", driverInfo.split(",", -1)[1]);
                query.setValue("driver_phone_", driverInfo.split(",", -1)[2]);
            }
        }

        return query.setState(1);
    }

    /**
     * Counts authorized cars per fleet code, names each fleet from TAppDept, optionally filters by
     * fleet name text and sorts by count descending.
     */
    @Description("按车队统计")
    public DataSet countByFleetNum(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        // An empty authorization list adds no plate filter, so every car of the corp is counted.
        List<String> carList = ResourceAuthUtils.getAuthCarList(handle);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select fleet_num_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .neq("fleet_num_", "")
                .isNull("fleet_num_", false);
        if (headIn.hasValue("fleet_num_")) {
            where.eq("fleet_num_", headIn.getString("fleet_num_"));
        }
        if (!Utils.isEmpty(carList)) {
            where.in("car_num_", carList);
        }
        where.build();
        query.openReadonly();
        if (query.eof()) {
            return resultSet.setOk();
        }
        // Without any dept in the account the result is empty, even when cars exist.
        DataSet dept = PdmServices.TAppDept.Download.callLocal(handle).elseThrow();
        if (dept.eof()) {
            return resultSet.setOk();
        }
        LinkedHashMap<String, String> deptMap = dept.toMap("Code_", "Name_");
        // Groups by fleet code, e.g. codes F1, F1, F2 give F1=2 and F2=1.
        Map<String, Long> collect = query.records().stream().collect(Collectors.groupingBy(item -> item.getString("fleet_num_"), Collectors.counting()));

        if (Utils.isEmpty(deptMap)||Utils.isEmpty(collect)) {
            return resultSet.setOk();
        }
        collect.forEach((k, v) -> {
            // SearchText_ matches the fleet name, or the code when the fleet has no name in
            // TAppDept.
            if (!headIn.hasValue("SearchText_") || (headIn.hasValue("SearchText_") && deptMap.getOrDefault(k, k).contains(headIn.getString("SearchText_").trim()))) {
                resultSet.append().setValue("fleet_num_", k)
                        .setValue("fleet_num__name", deptMap.getOrDefault(k, k))
                        .setValue("count_", v);
            }
        });
        resultSet.setSort("count_ desc");
        return resultSet.setState(1);
    }

    /**
     * 返回根据车辆获取的二维码
     *
     * @param handle 当前连接对象
     * @param headIn 页面信息
     * @return DataSet
     */
    @Description("获取二维码连接")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet buildQrCode(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException, DataQueryException {
        // Returns a valid QR code for the car, creating one that lasts three days when the car has
        // none or its stored code has expired, and stores the code on the car.
        String carNo = headIn.getString("car_no_");         // 车辆编号
        EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, carNo).isEmptyThrow(() -> {
            return new DataQueryException(String.format(Lang.as("【%s】车牌号不存在"), carNo));
        });
        String qrCode = entityOne.get().getQr_code_();
        DataSet dataSet;
        // With no stored code, the data embeds a URL built from class_ with car_no_ and corp_no_,
        // plus the car and corp numbers as JSON.
        if (Utils.isEmpty(qrCode)) {
            String clazz = headIn.getString("class_");          // 类路径
            String actualUrl = UrlRecord.builder(clazz)
                    .put("car_no_", carNo)
                    .put("corp_no_", handle.getCorpNo())
                    .build().getUrl();
            DataRow data = DataRow.of(
                    "actual_url_", actualUrl,//真实地址
                    "car_no_", carNo,
                    "corp_no_", handle.getCorpNo()
            );

            DataRow qrHeadIn = new DataRow();
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(handle.getCorpNo());
            qrEntity.setData_(data.json());
            qrEntity.setName_(Lang.as("车辆二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Day, 3));      // 三天
            qrEntity.setClass_(clazz);
            qrHeadIn.loadFromEntity(qrEntity);
            // The QR service creates the code, and its code_ is saved on the car so later calls
            // take the download branch.
            dataSet = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn).elseThrow();
            entityOne.update(item -> {
                item.setQr_code_(dataSet.getString("code_"));
            });
        } else {
            // 判断是否过期
            dataSet = CspServer.target(ApiQRCode.class).download(handle, DataRow.of(
                    "code_", qrCode
            )).elseThrow();
            // A stored code that the service still returns and whose expiration_time_ lies ahead
            // of now is returned as it is.
            if (dataSet.isOk() && dataSet.size() > 0) {
                if (new Datetime().compareTo(dataSet.getDatetime("expiration_time_")) < 0) {
                    return dataSet.setState(1);
                }
            }
            // An expired or missing stored code is cleared before the recursive call; that call
            // then finds qr_code_ empty and takes the create branch, so recursion goes one level
            // deep.
            entityOne.update(item -> {
                item.setQr_code_("");
            });
            return buildQrCode(handle, headIn);
        }
        entityOne.update(item -> {
            item.setQr_code_(dataSet.getString("code_"));
        });
        // Only reached from the create branch; that DataSet is returned as the QR service produced
        // it.
        return dataSet;
    }

    /**
     * Adds display names to every row of dataSet: type and energy names fall back to their codes,
     * and the fleet name falls back to the localized default fleet text when the code is not
     * found.
     */
    private void setDataSet(IHandle handle, DataRow headIn, DataSet dataSet) throws DataValidateException {
        //车辆类型转换
        ServiceSign svr1 = FplServices.SvrCarType.search.callLocal(handle, new DataRow());
        // Car types, depts and energy categories are each loaded once before the loop instead of
        // once per row.
        ServiceSign svr3 = PdmServices.TAppDept.Download.callLocal(handle, new DataRow());

        //查询车辆能源类型
        Map<String, String> categoryMap = CspServer.target(ApiCategoryCommon.class)
                .search(handle, DataRow.of(
                        "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                        "corp_no_", "000000"
                ).toDataSet()).toMap("code_", "name_");

        while (dataSet.fetch()) {
            dataSet.setValue("car_type__name", dataSet.getString("car_type_"));
            if (svr1.dataOut().locate("code_", dataSet.getString("car_type_"))) {
                dataSet.setValue("car_type__name", svr1.dataOut().getString("name_"));
            }
            dataSet.setValue("car_energy_type__name", dataSet.getString("car_energy_type_"));
            if (!Utils.isEmpty(categoryMap) && categoryMap.containsKey(dataSet.getString("car_energy_type_"))) {
                dataSet.setValue("car_energy_type__name", categoryMap.get(dataSet.getString("car_energy_type_")));
            }
            if (svr3.dataOut().locate("Code_", dataSet.getString("fleet_num_"))) {
                dataSet.setValue("fleet_num__name", svr3.dataOut().getString("Name_"));
            } else {
                dataSet.setValue("fleet_num__name", Lang.as("默认车队"));
            }
        }
    }

    /**
     * Generates a new car number for the handle's own corp.
     */
    public static String getCarNo(IHandle handle) {
        return getCarNo(handle, handle.getCorpNo());
    }

    /**
     * Generates a car number of the current yyyyMM followed by 7 random digits, 13 characters in
     * all, retrying while that number already exists in p_car_registration.
     */
    public static String getCarNo(IHandle handle, String corpNo) {
        boolean isExit = false;
        int count = 0;
        String carNo;
        do {
            count++;
            //必须重新生成日期：yyyyMM + 7位随机数
            carNo = new Datetime().format("yyyyMM") + Utils.getNumRandom(7);
            // The existence check has no corp filter, so a number is rejected if any account
            // already uses it.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "p_car_registration");
            SqlWhere where = query.addWhere();
            where.eq("car_no_", carNo);
            where.build();
            query.open();
            if (query.eof()) {
                isExit = false;
            } else {
                isExit = true;
            }
            // Throws on the twentieth pass before its number is checked, so a number can only come
            // from the first nineteen tries.
            if (count >= 20) {
                throw new RuntimeException(Lang.as("车辆编号生成异常，请联系管理员"));
            }
        } while (isExit);
        return carNo;
    }

    /**
     * Lists trailers (挂车厢) that are not 已停用 for a picker window, applies the user's car
     * authorization and adds the same show_type_ and license_info_ warnings as searchAllLoad.
     */
    @Description("查询挂车列表 用于开窗使用")
    public DataSet getCarBody(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s a", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo());
        where.eq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.挂车厢.ordinal());
        where.neq("a.status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_body_num_")) {
            where.like("a.car_num_", headIn.getString("car_body_num_"), SqlWhere.LinkOptionEnum.All);
        }

        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        where.build();
        if (headIn.hasValue("maxRecord")) {
            // A non-numeric maxRecord throws; without it the list is capped at 500.
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.openReadonly();

        // Applied after the query opens, so the maxRecord cap counts rows before authorization is
        // applied.
        ResourceAuthUtils.hookUnauthorizedCar(handle, query, "car_num_");
        query.first();
        while (query.fetch()) {
            // show_type_ takes the larger expiration ordinal of the two checks; license_info_
            // joins flagged licenses with a newline.
            int showType = 0;
            String licenseInfo = "";
            LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Lang.as("行驶证") + expEnum.name();
            }
            expEnum = LicenseExpirationCheckUtils.checkTransportLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo += Lang.as("道路运输证") + expEnum.name();
            }
            query.setValue("show_type_", showType)
                    .setValue("license_info_", licenseInfo);
        }
        return query.setState(1);
    }

    /**
     * Lists 货车头 cars that are not 已停用 for a picker window, optionally by plate and plugin
     * affiliated types, without license warnings or authorization filtering.
     */
    @Description("查询车头列表 用于开窗使用")
    public DataSet getCarHead(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        where.eq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.货车头.ordinal());
        if (headIn.hasValue("car_head_num_")) {
            where.like("car_num_", headIn.getString("car_head_num_"), SqlWhere.LinkOptionEnum.All);
        }

        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        where.build();
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Imports spreadsheet rows as new cars inside one transaction. Rows with an empty plate or an
     * existing plate set isCommit to false, so nothing from the batch is committed; missing car
     * types and fleets are created, drivers found by phone are bound, and an import log entry is
     * written.
     */
    @Description("导入车辆数据（excel专用）")
    public DataSet importExcelCar(IHandle handle, DataSet headIn) throws ServiceExecuteException, WorkingException, DataQueryException {
        // Holds one msg row per problem; the method always returns it with state 1, so callers
        // must read its rows to learn about rejected lines.
        DataSet msgData = new DataSet();
        String fileName = headIn.head().getString("file_name_");
        AtomicInteger importTotal = new AtomicInteger();
        boolean isCommit = true;
        //查询所有车辆类型
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(handle);
        // Failures to load car types or energy categories are only recorded as messages; the
        // import continues with whatever maps can be built.
        if (getCarTypeName.isFail()) {
            msgData.createDataRow().setValue("msg", getCarTypeName.dataOut().message());
        }
        //查询所有车辆能源类型
        DataSet getEnergyName = CspServer.target(ApiCategoryCommon.class)
                .search(handle, DataRow.of(
                "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                "corp_no_", "000000"
        ).toDataSet());
        if (getEnergyName.isFail()) {
            msgData.createDataRow().setValue("msg", getEnergyName.message());
        }

        //车辆类型名称转Code
        Map<String, String> carTypeMap = new HashMap<>();
        // Car type name to code, filled from the existing types and extended below as new types
        // are created, so later rows with the same name reuse the created code.
        getCarTypeName.dataOut().forEach(item -> {
            carTypeMap.put(item.getString("name_"), item.getString("code_"));
        });
        //车辆能源类型数据转Code
        Map<String, String> energyMap = new HashMap<>();
        getEnergyName.forEach(item -> {
            energyMap.put(item.getString("name_"), item.getString("code_"));
        });
        // Copies of every imported car are kept here for the plugin sync after the commit.
        LinkedList<PCarRegistrationEntity> linkedList = new LinkedList<>();
        // Everything up to the import log runs inside this transaction; leaving the block without
        // commit closes it uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            headIn.first();
            //取插件
            Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(handle, Plugin_SvrPCarRegistration_fpl.class);
            while (headIn.fetch()) {
                DataRow row = headIn.current();
                // Rows with neither plate nor fleet name are treated as blank lines and skipped
                // without a message.
                if (Utils.isEmpty(row.getString("car_num_")) && Utils.isEmpty(row.getString("fleet_name_"))) {
                    continue;
                }
                String carNum = Utils.trim(row.getString("car_num_"));
                if (Utils.isEmpty(carNum)) {
                    // An empty plate with a fleet name records the row number through recNo and
                    // blocks the commit.
                    msgData.createDataRow().setValue("msg", String.format(Lang.as("文件中有车牌号为空的数据行，请检查！！！在第%s行"), headIn.recNo()));
                    isCommit = false;
                    continue;  //车牌号必须有值！
                }
                // The car number is drawn before the duplicate check, so rejected rows still cost
                // one uniqueness query.
                String carNo = SvrPCarRegistration.getCarNo(handle); //编号
                int natureOfUse = 0;   //车辆使用性质

                //查车辆信息
                EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
                    where.eq("car_num_", carNum);
                });
                // A plate already in the account records a message, blocks the commit and skips
                // the row.
                if (entityOne.isPresent()) {
                    msgData.createDataRow().setValue("msg", String.format(Lang.as("【%s】此车辆已在本企业中存在，不允许重复导入！"), carNum));
                    isCommit = false;
                    continue;
                }

                String carType;//车辆类型
                String carTypeName = row.getString("car_type_");
                if (!Utils.isEmpty(carTypeName)) {
                    // Unknown type names are created and cached; on failure a message is added and
                    // code_ is still read from the returned data.
                    if (!carTypeMap.containsKey(carTypeName)) {
                        //如果没有查询到车辆类型,则新增
                        ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", carTypeName));
                        if (carTypeSvr.isFail()) {
                            msgData.createDataRow().setValue("msg", carTypeSvr.dataOut().message());
                        }
                        carTypeMap.put(carTypeName, carTypeSvr.dataOut().current().getString("code_"));
                        carType = carTypeMap.get(carTypeName);
                    } else {
                        carType = carTypeMap.get(carTypeName);
                    }
                } else {
                    carType = "";
                }

                String fleetNum;//车队编号
                String dName = row.getString("fleet_name_");
                if (!Utils.isEmpty(dName)) {
                    // A fleet name is looked up, or created as a fleet dept when it is not found;
                    // without a name the default fleet from getFleetNum is used.
                    ServiceSign deptSvr = FplServices.SvrDept.searchName.callLocal(handle, DataRow.of("Name_", dName));
                    if (deptSvr.isFail()) {
                        msgData.createDataRow().setValue("msg", deptSvr.dataOut().message());
                    }
                    //如果没有查询到本帐套下有该车队名称则添加新车队
                    if (deptSvr.dataOut().eof()) {
                        ServiceSign addDeptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", dName, "fleet_", "true"));
                        if (addDeptSvr.isFail()) {
                            msgData.createDataRow().setValue("msg", addDeptSvr.dataOut().message());
                        }
                        fleetNum = addDeptSvr.dataOut().getString("code_");
                    } else {
                        fleetNum = deptSvr.dataOut().getString("Code_");
                    }
                } else {
                    fleetNum = getFleetNum(handle);
                }

                String energyType;//车辆能源类型
                String energyTypeName = row.getString("car_energy_type_");
                // An energy type name that is not in the category map leaves the car's energy type
                // empty.
                if (!Utils.isEmpty(energyTypeName) && !Utils.isEmpty(energyMap) && energyMap.containsKey(energyTypeName)) {
                    energyType = energyMap.get(energyTypeName);
                } else {
                    energyType = "";
                }

                //维护车辆人员绑定车辆
                String dMobile = row.getString("phone_num_");
                // "-" counts as no phone. A driver found by phone is bound to the new car_no_ at
                // once, and a failing bind throws out of the import before the commit.
                if (!Utils.isEmpty(dMobile) && !dMobile.equals("-")) {
                    ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", dMobile));
                    if (driverSvr.isFail()) {
                        msgData.createDataRow().setValue("msg", driverSvr.dataOut().message());
                    }
                    DataSet driverData = driverSvr.dataOut();
                    if (!driverData.eof()) {
                        DataRow head = new DataRow()
                                .setValue("car_no_", carNo)
                                .setValue("driver_no_", driverData.getString("driver_no_"))
                                .setValue("current_binding_", true);
                        head.setValue("car_num_", carNum);
                        head.setValue("driver_user_code_", driverData.getString("driver_user_code_"));
                        FplServices.SvrDriverCarBindingBase.append.callLocal(handle, head).elseThrow();
                    }
                }

                //车牌颜色，未识别时默认黄色
                int colorCode;
                // The plate color name maps to its code; unknown or empty names fall back to the
                // 黄色 code.
                if (BaseCarInfoEntity.ColorCode.getCodeByNameMap().containsKey(row.getString("color_code_"))) {
                    colorCode = Integer.parseInt(BaseCarInfoEntity.ColorCode.getCodeByNameMap().get(row.getString("color_code_")));
                } else {
                    colorCode = BaseCarInfoEntity.ColorCode.黄色.getCode();
                }

                //核定载重
                double approvedLoad;
                // A missing or non-positive approved load becomes 40.0, e.g. "0" gives 40.0 and
                // "32.5" gives 32.5.
                if (!Utils.isEmpty(row.getString("approved_load_")) && row.getDouble("approved_load_") > 0) {
                    approvedLoad = row.getDouble("approved_load_");
                } else {
                    approvedLoad = 40.0;
                }

                // An empty structure defaults to 货车头; a name that is not a VehicleFabric constant
                // makes Enum.valueOf throw IllegalArgumentException.
                int vehicleFabric = Utils.isEmpty(row.getString("vehicle_fabric_")) ? BaseCarInfoEntity.VehicleFabric.货车头.ordinal() : BaseCarInfoEntity.VehicleFabric.valueOf(row.getString("vehicle_fabric_")).ordinal();//车辆结构

                //车主名称
                String owner = row.getString("owner_");

                //车辆来源
                AtomicReference<Integer> acquire = new AtomicReference<>();
                String acquisitionStatus = row.getString("acquisition_status_");
                // An acquisition status is accepted by exact enum name. Otherwise the plugin
                // derives it from the owner name, or it falls back to 未知.
                Map<String, Integer> acquMap = Stream.of(PCarRegistrationEntity.AcquisitionStatus.values()).collect(Collectors.toMap(Enum::name, Enum::ordinal));
                if (acquMap.keySet().contains(acquisitionStatus)) {
                    acquire.set(acquMap.get(acquisitionStatus));
                } else if (plugins.isPresent()) {
                    acquire.set(plugins.get().importExcelCar_attachAcquisitionStatus(owner));
                } else {
                    acquire.set(PCarRegistrationEntity.AcquisitionStatus.未知.ordinal());
                }

                //经营类型
                AtomicReference<Integer> affiliat = new AtomicReference<>();
                String affiliatedType = row.getString("affiliated_type_");
                Map<String, Integer> affiMap = Arrays.asList(PCarRegistrationEntity.AffiliatedType.values()).stream().collect(Collectors.toMap(Enum::name, Enum::ordinal));
                // The affiliated type works the same way, with 挂靠 as the fallback when there is no
                // plugin.
                if (affiMap.keySet().contains(affiliatedType)) {
                    affiliat.set(affiMap.get(affiliatedType));
                } else if (plugins.isPresent()) {
                    affiliat.set(plugins.get().importExcelCar_attachAffiliatedType(owner));
                } else {
                    //默认挂靠
                    affiliat.set(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
                }

                // Inserts the car row; the length, width, height and mass texts have their spaces
                // removed before Double.parseDouble, which throws NumberFormatException on any
                // other non-numeric text.
                entityOne.orElseInsert(item -> {
                    item.setDriverCorpNo_(row.getString("driver_corp_no_"));
                    item.setDriverUserCode_(row.getString("driver_user_code_"));
                    item.setFleetNum_(fleetNum);
                    item.setCarNo_(carNo);
                    item.setCarNum_(carNum);
                    item.setColorCode_(colorCode);
                    item.setCarColor_(row.getString("car_color_"));
                    item.setLicenseNo_(row.getString("license_no_"));
                    item.setCarType_(carType); //车辆类型
                    item.setVehicle_fabric_(vehicleFabric);
                    item.setPlateName_(owner);
                    item.setOwner_(owner);
                    item.setNatureOfUse_(natureOfUse);
                    item.setAcquisition_status_(acquire.get());
                    item.setAffiliatedType_(affiliat.get());
                    item.setIssuingAuthority_(row.getString("issuing_authority_"));
                    item.setRegistrationDate_(row.getDatetime("registration_date_"));
                    item.setDateOfIssue_(row.getDatetime("date_of_issue_"));
                    item.setCarEnergyType_(energyType);//查找能源类型编号
                    item.setApprovedLoad_(approvedLoad);
                    if (!Utils.isEmpty(row.getString("total_mass_"))) {
                        item.setTotalMass_(Double.parseDouble(row.getString("total_mass_").replaceAll(" ", "")));//整备质量
                    }
                    if (!Utils.isEmpty(row.getString("car_length_"))) {
                        item.setCarLength_(Double.parseDouble(row.getString("car_length_").replaceAll(" ", "")));//车辆长宽高
                    }
                    if (!Utils.isEmpty(row.getString("car_height_"))) {
                        item.setCarHeight_(Double.parseDouble(row.getString("car_height_").replaceAll(" ", "")));//车辆长宽高
                    }
                    if (!Utils.isEmpty(row.getString("car_width_"))) {
                        item.setCarWidth_(Double.parseDouble(row.getString("car_width_").replaceAll(" ", "")));//车辆长宽高
                    }
                    item.setGpsPlatform_(row.getString("gps_platform_"));
                    item.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());//默认为企业认证
                    item.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
                    item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
                    item.setRemark_(row.getString("remark_"));
                    item.setCar_brand_(row.getString("car_brand_"));
                });
                // A second entity with the same values, kept for the plugin sync; it is built
                // apart from the inserted one.
                PCarRegistrationEntity car = new PCarRegistrationEntity();
                car.setDriverCorpNo_(row.getString("driver_corp_no_"));
                car.setDriverUserCode_(row.getString("driver_user_code_"));
                car.setFleetNum_(fleetNum);
                car.setCarNo_(carNo);
                car.setCarNum_(carNum);
                car.setColorCode_(colorCode);
                car.setCarColor_(row.getString("car_color_"));
                car.setLicenseNo_(row.getString("license_no_"));
                car.setCarType_(carType); //车辆类型
                car.setVehicle_fabric_(vehicleFabric);
                car.setPlateName_(owner);
                car.setOwner_(owner);
                car.setNatureOfUse_(natureOfUse);
                car.setAcquisition_status_(acquire.get());
                car.setAffiliatedType_(affiliat.get());
                car.setIssuingAuthority_(row.getString("issuing_authority_"));
                car.setRegistrationDate_(row.getDatetime("registration_date_"));
                car.setDateOfIssue_(row.getDatetime("date_of_issue_"));
                car.setCarEnergyType_(energyType);//查找能源类型编号
                car.setApprovedLoad_(approvedLoad);
                if (!Utils.isEmpty(row.getString("total_mass_"))) {
                    car.setTotalMass_(Double.parseDouble(row.getString("total_mass_").replaceAll(" ", "")));//整备质量
                }
                if (!Utils.isEmpty(row.getString("car_length_"))) {
                    car.setCarLength_(Double.parseDouble(row.getString("car_length_").replaceAll(" ", "")));//车辆长宽高
                }
                if (!Utils.isEmpty(row.getString("car_height_"))) {
                    car.setCarHeight_(Double.parseDouble(row.getString("car_height_").replaceAll(" ", "")));//车辆长宽高
                }
                if (!Utils.isEmpty(row.getString("car_width_"))) {
                    car.setCarWidth_(Double.parseDouble(row.getString("car_width_").replaceAll(" ", "")));//车辆长宽高
                }
                car.setGpsPlatform_(row.getString("gps_platform_"));
                car.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());//默认为企业认证
                car.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
                car.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
                car.setRemark_(row.getString("remark_"));
                car.setCar_brand_(row.getString("car_brand_"));
                linkedList.add(car);
                // Counts the rows that reached insertion; this count goes into the import log.
                importTotal.addAndGet(1);
            }

            // Commits only when no row was rejected for an empty or duplicate plate.
            if (isCommit) {
                tx.commit();
            }

            // The plugin sync runs only after a successful commit, with the list of imported cars.
            if (isCommit && plugins.isPresent()) {
                plugins.get().importExcelCar_sync(handle, headIn, linkedList);
            }

            //生成导入日志
            String logTBNo = BuildTBNo.CreateOfTB(handle, TBType.IM);
            // The log is written on both commit paths. isPresentThrow stops when the generated TB
            // number already exists, and the amounts are fixed at zero.
            EntityOne.open(handle, ImportLogEntity.class, logTBNo)
                    .isPresentThrow(() -> {
                        return new DataQueryException(String.format(Lang.as("【%s】此单号已存在！！"), logTBNo));
                    }).orElseInsert(item -> {
                        item.setFileName_(fileName);
                        item.setTbNo_(logTBNo);
                        item.setAmount_(0.00);
                        item.setInvoiceAmount_(0.00);
                        item.setImportTotal_(importTotal.get());
                        item.setImportType_(ImportLogEntity.ImportType.车辆);
                    });
        }
        return msgData.setState(1);
    }

    /**
     * Imports a single spreadsheet row through the base append service. Problems return a DataSet
     * carrying only a message, no rows are skipped silently, and a driver found by phone is bound
     * after the car is added.
     */
    @Description("导入车辆数据（excel专用）")
    public DataSet importExcelCarForRow(IHandle handle, DataRow current) throws ServiceExecuteException, DataValidateException {
        DataSet msgData = new DataSet();
        // Missing plate or fleet name returns a message-only DataSet without error state, before
        // any lookup runs.
        if (!current.hasValue("car_num_")) {
            return msgData.setMessage(Lang.as("车牌号不允许为空，请检查"));
        }
        if (!current.hasValue("fleet_name_")) {
            return msgData.setMessage(Lang.as("车队名称不允许为空，请检查"));
        }
        //车牌号
        String carNum = current.getString("car_num_").trim();
        //车队名称
        String dName = current.getString("fleet_name_").trim();
        // The car number is drawn before the duplicate check, as in importExcelCar.
        String carNo = SvrPCarRegistration.getCarNo(handle); //编号
        int natureOfUse = 0;   //车辆使用性质
        //查车辆信息
        EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", carNum);
        });
        if (entityOne.isPresent()) {
            return msgData.setMessage(String.format(Lang.as("【%s】此车辆已在本企业中存在，不允许重复导入！"), carNum));
        }
        String fleetNum;//车队编号
        // A fleet name made only of spaces trims to empty here and falls back to the default
        // fleet.
        if (!Utils.isEmpty(dName)) {
            ServiceSign deptSvr = FplServices.SvrDept.searchName.callLocal(handle, DataRow.of("Name_", dName));
            if (deptSvr.isFail()) {
                msgData.createDataRow().setValue("msg", deptSvr.dataOut().message());
            }
            //如果没有查询到本帐套下有该车队名称则添加新车队
            if (deptSvr.dataOut().eof()) {
                ServiceSign addDeptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", dName, "fleet_", "true"));
                if (addDeptSvr.isFail()) {
                    msgData.createDataRow().setValue("msg", addDeptSvr.dataOut().message());
                }
                fleetNum = addDeptSvr.dataOut().getString("code_");
            } else {
                fleetNum = deptSvr.dataOut().getString("Code_");
            }
        } else {
            fleetNum = getFleetNum(handle);
        }

        //车牌颜色，未识别时默认黄色
        int colorCode = BaseCarInfoEntity.ColorCode.黄色.getCode();
        // The color code starts at 黄色 and is replaced only by a recognized color name.
        if (BaseCarInfoEntity.ColorCode.getCodeByNameMap().containsKey(current.getString("color_code_"))) {
            colorCode = Integer.parseInt(BaseCarInfoEntity.ColorCode.getCodeByNameMap().get(current.getString("color_code_")));
        }
        //核定载重
        double approvedLoad = Utils.strToDoubleDef(current.getString("approved_load_").trim(), 40.0);
        // Only the names 挂车厢, 普通车辆 and 货车头 are accepted; any other value returns a message before
        // Enum.valueOf could throw.
        if (current.hasValue("vehicle_fabric_") && !List.of(BaseCarInfoEntity.VehicleFabric.挂车厢.name(),
                        BaseCarInfoEntity.VehicleFabric.普通车辆.name(),
                        BaseCarInfoEntity.VehicleFabric.货车头.name())
                .contains(current.getString("vehicle_fabric_"))) {
            return msgData.setMessage(String.format(Lang.as("%s车辆结构不存在系统中"), current.getString("vehicle_fabric_")));
        }
        int vehicleFabric = current.hasValue("vehicle_fabric_") ?
                BaseCarInfoEntity.VehicleFabric.valueOf(current.getString("vehicle_fabric_")).ordinal()
                : BaseCarInfoEntity.VehicleFabric.货车头.ordinal();//车辆结构
        //车主名称
        String owner = current.getString("owner_").trim();
        //车辆来源
        AtomicReference<Integer> acquire = new AtomicReference<>();
        Map<String, Integer> acquMap = Stream.of(PCarRegistrationEntity.AcquisitionStatus.values()).collect(Collectors.toMap(Enum::name, Enum::ordinal));
        // The plugin, when present, derives acquisition status and affiliated type from the owner
        // name whenever the row's values are not exact enum names.
        Optional<Plugin_SvrPCarRegistration_fpl> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrPCarRegistration_fpl.class);
        if (acquMap.keySet().contains(current.getString("acquisition_status_"))) {
            acquire.set(acquMap.get(current.getString("acquisition_status_")));
        } else if (pluginsOne.isPresent()) {
            acquire.set(pluginsOne.get().importExcelCar_attachAcquisitionStatus(owner));
        } else {
            acquire.set(PCarRegistrationEntity.AcquisitionStatus.未知.ordinal());
        }
        //经营类型
        AtomicReference<Integer> affiliat = new AtomicReference<>();
        Map<String, Integer> affiMap = Arrays.asList(PCarRegistrationEntity.AffiliatedType.values()).stream().collect(Collectors.toMap(Enum::name, Enum::ordinal));
        if (affiMap.keySet().contains(current.getString("affiliated_type_"))) {
            affiliat.set(affiMap.get(current.getString("affiliated_type_")));
        } else if (pluginsOne.isPresent()) {
            affiliat.set(pluginsOne.get().importExcelCar_attachAffiliatedType(owner));
        } else {
            //默认挂靠
            affiliat.set(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
        }
        //检查日期格式是否合规
        try {
            // The three dates are parsed only to validate them; a parse failure returns one msg
            // row with state 1 and writes nothing.
            current.getFastDate("registration_date_");
            current.getFastDate("date_of_issue_");
            current.getFastDate("mandatory_scrap_date_");
        } catch (Exception e) {
            msgData.createDataRow().setValue("msg", Lang.as("日期格式不正确！"));
            return msgData.setState(1);
        }

        // The row is rewritten in place with resolved codes and defaults before it is passed to
        // the base append.
        current.setValue("fleet_num_", fleetNum);
        current.setValue("car_no_", carNo);
        current.setValue("color_code_", colorCode);
        // Type and energy codes are read from the carType and energyType fields of the row as they
        // are, without any name lookup here.
        current.setValue("car_type_", current.getString("carType"));//车辆类型
        current.setValue("plate_name_", owner);
        current.setValue("nature_of_use_", natureOfUse);
        current.setValue("acquisition_status_", acquire.get());
        current.setValue("affiliated_type_", affiliat.get());
        current.setValue("approved_load_", approvedLoad);
        current.setValue("car_energy_type_", current.getString("energyType"));//查找能源类型编号
        current.setValue("auth_type_", PCarRegistrationEntity.Authtype.企业认证.ordinal());//默认为企业认证
        current.setValue("load_status_", PCarRegistrationEntity.LoadStatus.空载.ordinal());
        current.setValue("status_", PCarRegistrationEntity.CarStatus.使用中);
        current.setValue("vehicle_fabric_", vehicleFabric);

        ServiceSign carService = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, current);
        // A failed append returns its message; an empty append result returns a fresh ok DataSet
        // and skips the driver binding.
        if (carService.isFail()) {
            return msgData.setMessage(carService.message());
        }
        if (carService.dataOut().eof()) {
            return new DataSet().setOk();
        }
        //维护车辆人员绑定车辆
        String dMobile = current.getString("phone_num_").trim();
        // "-" counts as no phone; the binding is appended only when exactly that phone finds a
        // driver, and a failing bind throws.
        if (!Utils.isEmpty(dMobile) && !dMobile.equals("-")) {
            ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", dMobile));
            if (driverSvr.isFail()) {
                msgData.createDataRow().setValue("msg", driverSvr.dataOut().message());
            }
            DataSet driverData = driverSvr.dataOut();
            if (!driverData.eof()) {
                DataRow head = new DataRow()
                        .setValue("car_no_", carNo)
                        .setValue("driver_no_", driverData.getString("driver_no_"))
                        .setValue("current_binding_", true);
                head.setValue("car_num_", carNum);
                head.setValue("driver_user_code_", driverData.getString("driver_user_code_"));
                FplServices.SvrDriverCarBindingBase.append.callLocal(handle, head).elseThrow();
            }
        }
        return carService.dataOut().setOk();
    }

    /**
     * Counts enabled fleet depts of the corp per fpl_dept affiliated_type_, skipping depts with no
     * affiliated type; headIn is not read.
     */
    @Description("自营车队、托管车队、自有车辆、托管车辆报表")
    public DataSet getFleetCarCountReport(IHandle handle, DataRow headIn) {
        // 统计车队数量
        MysqlQuery selfFleetCountCountQuery = new MysqlQuery(handle);
        selfFleetCountCountQuery.add("select f.affiliated_type_, COUNT(*) as fleetCount from %s d", "dept");
        selfFleetCountCountQuery.add("inner join fpl_dept f on d.Code_ = f.dept_code_ and d.CorpNo_ = f.corp_no_", "fpl_dept");
        SqlWhere where = selfFleetCountCountQuery.addWhere();
        where.eq("f.corp_no_", handle.getCorpNo());
        //车队
        where.eq("f.fleet_", "1");
        where.eq("d.Disable_", "0");
        where.isNull("affiliated_type_", false);
        where.build();
        selfFleetCountCountQuery.add("group by f.affiliated_type_");
        selfFleetCountCountQuery.open();
        // disableStorage marks the aggregated rows as not writable back to a table before they are
        // returned.
        return selfFleetCountCountQuery.disableStorage().setState(1);
    }

    /**
     * Returns the count of non-disabled authorized cars, cached per corp in Redis for an hour.
     */
    @Description("车辆数据统计")
    public DataSet carDataStat(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        resultSet.head().setValue("car_total_", 0);
        // The key is per corp through MemoryBuffer.buildObjectKey with version 10; the value is
        // the count as text.
        String key = MemoryBuffer.buildObjectKey(SvrPCarRegistration.class, "carDataStat" + handle.getCorpNo(), 10);
        // 获取redis
        try (Jedis redis = JedisFactory.getJedis()) {
            // 从缓存中读取
            String json = redis.get(key);
            // Only a numeric cached value counts as a hit, and it is returned as car_total_
            // without querying.
            if (!Utils.isEmpty(json) && Utils.isNumeric(json)) {
                resultSet.head().setValue("car_total_", json);
                return resultSet.setOk();
            }
        }
        // 从数据库中查询
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of(
                "not_status_", PCarRegistrationEntity.CarStatus.已停用,
                "maxRecord", 49999,
                "isResourceAuth", true
        )).elseThrow();
        // Zero cars returns car_total_ 0 and caches nothing, so the next call queries again.
        if (carSet.eof()) {
            return resultSet.setOk();
        }
        // The count is the number of rows returned under the 49999 maxRecord requested above.
        int carTotal = carSet.size();
        resultSet.head().setValue("car_total_", carTotal);
        try (Jedis redis = JedisFactory.getJedis()) {
            // setex stores the count with a 3600-second expiry.
            redis.setex(key, 3600L, String.valueOf(carTotal));
        }
        return resultSet.setState(1);
    }

    /**
     * Lists authorized cars with fleet name, type and energy names and their received repair count
     * and amount, sorted by repair count descending.
     */
    @Description("查询车辆维修记录列表，维修次数")
    public DataSet queryCarAndRepair(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        List<String> carList = ResourceAuthUtils.getAuthCarList(handle);

        MysqlQuery query = new MysqlQuery(handle);
        // The left join supplies the fleet name; cars without a matching dept get a null name,
        // filled with the code at the end.
        query.add("select d.Name_ as fleet_num__name,p.* from %s p", "p_car_registration");
        query.add("left join %s d on p.fleet_num_ = d.Code_ and p.corp_no_ = d.CorpNo_", "dept");
        SqlWhere where = query.addWhere();

        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("fleet_num_")) {
            where.like("fleet_num_", headIn.getString("fleet_num_"));
        }
        if (headIn.hasValue("car_type_")) {
            where.eq("car_type_", headIn.getString("car_type_"));
        }
        if (headIn.hasValue("vehicle_fabric_")) {
            where.eq("vehicle_fabric_", headIn.getInt("vehicle_fabric_"));
        }
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getString("status_"));
        }
        //查询车辆经营类型,默认为自有和托管
        if (headIn.hasValue("affiliated_type_")) {
            where.eq("affiliated_type_", headIn.getInt("affiliated_type_"));
        } else {
            where.in("affiliated_type_",
                    List.of(PCarRegistrationEntity.AffiliatedType.自有.ordinal(),
                            PCarRegistrationEntity.AffiliatedType.托管.ordinal()));
        }
        if (!Utils.isEmpty(carList)) {
            where.in("car_num_", carList);
        }

        // AND() groups the name and plate conditions, so a row matches when either contains the
        // text.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_").trim();
            where.AND().like("d.Name_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("car_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        // The plugin adds a second IN on affiliated_type_; a row must pass both.
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        where.build();
        query.openReadonly();

        // Type codes map to names; toMap has no merge function, so a repeated code would throw.
        Map<String, String> carTypeMap = EntityMany.open(handle, CarTypeEntity.class).stream()
                .collect(Collectors.toMap(CarTypeEntity::getCode_, CarTypeEntity::getName_));
        Map<String, String> energyTypeMap = CspServer.target(ApiCategoryCommon.class)
                .search(handle, DataRow.of(
                        "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                        "corp_no_", "000000"
                ).toDataSet()).toMap("code_", "name_");
        //根据车辆查询维修单数与总金额
        MysqlQuery repairQuery = new MysqlQuery(handle);
        // Aggregates per plate the settlements with is_receive_ true and status_ 1; cars without
        // such rows get 0 and 0.0.
        repairQuery.add("select car_num_,count(*) as repair_count_,sum(amount_) as repair_amount_ from %s", "p_repair_settle");
        repairQuery.addWhere().eq("corp_no_", handle.getCorpNo())
                .eq("is_receive_", true)
                .eq("status_", 1)
                .build();
        repairQuery.add("group by car_num_");
        repairQuery.open();
        query.first();
        while (query.fetch()) {
            query.setValue("car_energy_name_", energyTypeMap.get(query.getString("car_energy_type_")));
            query.setValue("car_type_name_", carTypeMap.get(query.getString("car_type_")));
            if (repairQuery.locate("car_num_", query.getString("car_num_"))) {
                query.setValue("repair_count_", repairQuery.getInt("repair_count_"));
                query.setValue("repair_amount_", repairQuery.getDouble("repair_amount_"));
            } else {
                query.setValue("repair_count_", 0);
                query.setValue("repair_amount_", 0.0);
            }
            if (query.isNull("fleet_num__name")) {
                query.setValue("fleet_num__name", query.getString("fleet_num_"));
            }
        }
        query.setSort("repair_count_ desc");
        return query.setState(1);
    }

    @Description("查询集团车辆维修记录")
    public DataSet queryAppointCarRepair(IHandle handle, DataRow headIn) throws ServiceExecuteException, PassportCheckException, DataValidateException {
        // An empty reply from the group check means the account is not a group, which throws
        // PassportCheckException.
        DataSet dataOut = CspServer.target(ApiOurInfo.class).queryIsGroup(handle, new DataSet());
        if (dataOut.eof()) {
            throw new PassportCheckException(Lang.as("您的公司还不是集团，没有权限执行此操作，请联系平台申请成为集团"));
        }

        List<Object> list = new ArrayList<>();
        //查询集团公司详情
        Map<String, String> corpMap = ObvoroCommon.getCorpMap(handle, handle.getCorpNo());
        // A corp_no_ that belongs to the group limits the report to that corp; any other value, or
        // none, covers every group corp plus the caller's own.
        if (headIn.hasValue("corp_no_") && corpMap.containsKey(headIn.getString("corp_no_"))) {
            list.add(headIn.getString("corp_no_"));
        } else {
            list.addAll(corpMap.keySet());
            list.add(handle.getCorpNo());
        }

        MysqlQuery query = new MysqlQuery(handle);
        // corp_car_num_ concatenates corp and plate, e.g. C1 and P9 give C1P9, so that repairs
        // match the right car when plates repeat across corps.
        query.add("select *,concat(corp_no_,car_num_) as corp_car_num_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", list);
        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getString("status_"));
        }

        //查询车辆经营类型,默认为自有和托管
        if (headIn.hasValue("affiliated_type_")) {
            where.eq("affiliated_type_", headIn.getInt("affiliated_type_"));
        } else {
            where.in("affiliated_type_",
                    List.of(PCarRegistrationEntity.AffiliatedType.自有.ordinal(),
                            PCarRegistrationEntity.AffiliatedType.托管.ordinal()));
        }
        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            // Without maxRecord the list is capped at 100 rows; a non-numeric value throws.
            query.setMaximum(100);
        }

        where.build();
        query.openReadonly();

        Map<String, String> carTypeMap = EntityMany.open(handle, CarTypeEntity.class).stream()
                .collect(Collectors.toMap(CarTypeEntity::getCode_, CarTypeEntity::getName_));
        Map<String, String> typeMap = CspServer.target(ApiCategoryCommon.class)
                .search(handle, DataRow.of(
                        "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                        "corp_no_", "000000"
                ).toDataSet()).toMap("code_", "name_");
        //根据车辆查询维修单数与总金额
        MysqlQuery repairQuery = new MysqlQuery(handle);
        repairQuery.add("select corp_no_,car_num_,count(*) as repair_count_,sum(amount_) as repair_amount_,");
        repairQuery.add("concat(corp_no_,car_num_) as corp_car_num_ from %s", "p_repair_settle");
        repairQuery.addWhere().in("corp_no_", list)
                .eq("is_receive_", true)
                .eq("status_", 1)
                .build();
        repairQuery.add("group by corp_no_,car_num_");
        repairQuery.open();

        // Dept names come from the caller's own account; fleet codes it does not hold keep the
        // code as their name.
        DataSet deptData = PdmServices.TAppDept.Download.callLocal(handle, new DataRow()).elseThrow();
        query.first();
        Map<String, String> map = new HashMap<>();
        while (query.fetch()) {
            query.setValue("car_energy_name_", typeMap.getOrDefault(query.getString("car_energy_type_"), ""));
            query.setValue("car_type_name_", carTypeMap.getOrDefault(query.getString("car_type_"), ""));
            if (repairQuery.locate("corp_car_num_", query.getString("corp_car_num_"))) {
                query.setValue("repair_count_", repairQuery.getInt("repair_count_"));
                query.setValue("repair_amount_", repairQuery.getDouble("repair_amount_"));
            } else {
                query.setValue("repair_count_", 0);
                query.setValue("repair_amount_", 0.0);
            }

            //车队名称
            query.setValue("fleet_num__name", query.getString("fleet_num_"));
            if (deptData.locate("Code_", query.getString("fleet_num_"))) {
                query.setValue("fleet_num__name", deptData.getString("Name_"));
            }

            //集团公司名称
            String corpNo = query.getString("corp_no_");
            // Short company names are cached in the map so that each corp is looked up once.
            if (!map.containsKey(corpNo)) {
                map.put(corpNo, ourInfoList.getShortName(corpNo));
            }
            query.setValue("corp_name_", map.get(corpNo));
        }
        query.setSort("repair_count_ desc");
        return query.setState(1);
    }


    /**
     * Returns the car with this plate in the caller's account, or an empty ok DataSet when there
     * is none.
     */
    @Description("根据车牌号查找车辆")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet downloadWithCarNum(IHandle handle, DataRow headIn) {
        return EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", headIn.getString("car_num_"));
        }).dataSet().setOk();
    }


    @Description("生成司机换绑车辆二维码")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet buildSwitchDriverQRCode(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException {
        String carNum = headIn.getString("car_num_");//车牌号
        String originalDriver = headIn.getString("original_driver_");//原绑定司机
        String bindCorpNo = headIn.getString("bind_corp_no_");//绑定司机所属帐套

        // The code is a fixed 10-character slice of the MD5 of plate and original driver, so the
        // same pair always yields the same QR code.
        String code = MD5.get(String.format("carNum=%s&original=%s", carNum, originalDriver))
                .substring(10, 20);
        String clazz = headIn.getString("class_");          // 类路径名

        // The car must exist in the account given by bind_corp_no_, searched remotely; otherwise
        // DataQueryException is thrown.
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(handle, bindCorpNo), DataRow.of(
                "car_num_", carNum
        )).elseThrow();
        if (carSet.eof()) {
            throw new DataQueryException(String.format(Lang.as("在企业 %s 下未查询到该车辆：%s"), bindCorpNo, carNum));
        }

        // 判断是否过期
        DataSet dataOut = CspServer.target(ApiQRCode.class).download(handle, DataRow.of(
                "code_", code
        )).elseThrow();
        // A code the service still holds and whose expiration_time_ lies ahead of now is returned
        // as it is.
        if (dataOut.isOk() && dataOut.size() > 0) {
            if (new Datetime().compareTo(dataOut.getDatetime("expiration_time_")) < 0) {
                return dataOut.setState(1);
            }
        }

        DataRow data = new DataRow();
        data.setValue("carNum", carSet.getString("car_num_"));          // 车牌号
        data.setValue("originalDriver", originalDriver);                // 原绑定司机

        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setCode_(code);
        qrEntity.setName_(Lang.as("车辆码"));
        // The expiration is set 99 years ahead, and the code is fixed from the hash above instead
        // of being assigned by the service.
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));      // 99年
        qrEntity.setClass_(clazz);
        DataRow qrHeadIn = new DataRow();
        qrHeadIn.loadFromEntity(qrEntity);
        DataSet dataSet = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn).elseThrow();
        // The plate is added to the returned row beside the service's QR data.
        dataSet.current().setValue("car_num_", carSet.getString("car_num_"));
        return dataSet.setState(1);
    }

    @Description("批量设置是否允许上传至交管系统")
    @DataValidate(value = "to_traffic_bureau_", name = "是否开启允许上传至交管系统")
    public boolean batchUpdateToTrafficBureau(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataQueryException {
        // The work is done entirely by the plugin; without one, the method just returns true.
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            return plugins.get().batchUpdateToTrafficBureau(handle, dataIn);
        }
        return true;
    }

    /**
     * Lists cars that are not 已停用 with their current 已绑定 driver matched to a p_hr employee by
     * corp, mobile and name, and turns WorkStatus_ into its enum name.
     */
    @Description("车辆开窗默认带出当前绑定的员工")
    public DataSet getCarsAndHrCodeByDeptCode(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select par.car_num_,par.car_no_,par.approved_load_,hr.Name_,hr.Code_,hr.WorkStatus_");
        query.add("from %s as par", "p_car_registration");

        // All three joins are left joins, so cars without a binding, driver or matching employee
        // still appear with empty employee fields.
        query.add("left join %s as pdb on par.corp_no_=pdb.corp_no_ ", "p_driver_binding_record");
        query.add("and pdb.binding_status_ = %d", BindingStatus.已绑定.ordinal());
        query.add("and pdb.current_binding_=%s", true);
        query.add("and par.car_no_ = pdb.car_no_ left join %s as pdi", "p_driver_info");
        query.add("on pdb.corp_no_=pdi.corp_no_ and pdb.driver_no_ =pdi.driver_no_");

        query.add("left join %s as hr", "p_hr");
        query.add("on hr.CorpNo_=pdi.corp_no_ and hr.Mobile_ =pdi.phone_num_ and hr.Name_=pdi.name_");


        SqlWhere where = query.addWhere();
        where.eq("par.corp_no_", handle.getCorpNo())
                .neq("par.status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.like("par.car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        // 根据插件限定经营类型
        Optional<Plugin_SvrPCarRegistration_fpl> plugins = PluginFactory.getPlugin(this, Plugin_SvrPCarRegistration_fpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        where.build();
        // A missing or non-numeric maxRecord falls back to 500 rows.
        if (headIn.hasValue("maxRecord") && !Utils.isNotNumeric(headIn.getString("maxRecord"))) {
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.openReadonly();
        query.forEach(item -> {
            if (item.hasValue("WorkStatus_")) {
                // Ordinals within range become PhrEntity.WorkStatusEnum names; e.g. with three
                // constants, 1 becomes the second name while 5 stays 5.
                if (item.getInt("WorkStatus_") < PhrEntity.WorkStatusEnum.values().length) {
                    item.setValue("WorkStatus_", PhrEntity.WorkStatusEnum.values()[item.getInt("WorkStatus_")].name());
                } else {
                    item.setValue("WorkStatus_", item.getInt("WorkStatus_"));
                }
            }
        });
        return query.setState(1);
    }

    @Description("业务中心查询所有子公司的车辆购置信息")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchCarAffiliatedType(IHandle handle, DataRow headIn) throws PassportCheckException, DataValidateException {
        // Only a group account may run this; others get PassportCheckException.
        if (!new CompanyGroupInfo(handle).isGroupCorp()) {
            throw new PassportCheckException(String.format(Lang.as("当前帐套 %s 不是业务中心帐套，请前往业务中心执行该操作"), handle.getCorpNo()));
        }

        Map<String, String> corpMap = ObvoroCommon.getSubCorpMap(handle);
        if (Utils.isEmpty(corpMap)) {
            throw new DataValidateException(Lang.as("未查询到子公司信息"));
        }

        // Reads the plate's affiliated type and acquisition status from every sub-company; the
        // caller's own account is not in corpMap's keys.
        MysqlQuery carQuery = new MysqlQuery(handle);
        carQuery.add("select corp_no_, car_num_, affiliated_type_, acquisition_status_ from %s", "p_car_registration");
        carQuery.addWhere().in("corp_no_", corpMap.keySet())
                .eq("car_num_", headIn.getString("car_num_"))
                .build();
        carQuery.openReadonly();
        while (carQuery.fetch()) {
            carQuery.setValue("corp_name_", ourInfoList.getShortName(carQuery.getString("corp_no_")));
        }

        return carQuery.setOk();
    }

    /**
     * With no rows, only validates that the plate is 租赁 in at most one account of the group; with
     * rows, checks the 租赁 limit and pushes changed affiliated types and acquisition statuses to
     * each listed sub-company remotely.
     */
    @Description("修改子公司购置信息")
    public DataSet modifyAffiliatedType(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataValidateException {
        String carNum = dataIn.head().getString("car_num_");
        // An empty body means validation only, and it applies only to group accounts; all other
        // cases return without changes.
        if (dataIn.eof()) {
            if (new CompanyGroupInfo(handle).isGroupCorp()) {
                // 根据当前帐套获取对应集团主公司以及子公司
                Map<String, String> corpsMap = ObvoroCommon.getCorpMap(handle, handle.getCorpNo());
                if (Utils.isEmpty(corpsMap)) {
                    return dataIn.setOk();
                }
                HashSet<String> corpSet = new HashSet<>(corpsMap.keySet());
                corpSet.add(handle.getCorpNo());
                //判断所有帐套下经营状态是否包含租赁
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select * from %s", "p_car_registration");
                query.addWhere().in("corp_no_", corpSet)
                        .eq("car_num_", carNum)
                        .eq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.租赁)
                        .build();
                query.openReadonly();
                // Two or more 租赁 rows for the plate across the group and the caller's account
                // throw; one or none pass.
                if (!query.eof() && query.size() > 1) {
                    throw new DataValidateException(Lang.as("保存失败，业务中心模式下不允许将车辆在多个公司的经营类型设置为租赁状态"));
                }
            }
            return dataIn.setOk();
        }
        // 判断是否能进行修改
        PCarRegistrationEntity carEntity = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
                    where.eq("car_num_", carNum);
                }).isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("未查询到车牌号为： %s 的信息"), carNum)))
                .get();
        // Counts 租赁 across the caller's stored record and the requested rows, e.g. a stored 租赁
        // plus one requested 租赁 gives 2 and throws.
        int affiliatedCount = carEntity.getAffiliatedType_() == PCarRegistrationEntity.AffiliatedType.租赁 ? 1 : 0;
        while (dataIn.fetch()) {
            if (dataIn.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class) == PCarRegistrationEntity.AffiliatedType.租赁) {
                affiliatedCount++;
            }
        }
        if (affiliatedCount > 1) {
            throw new DataValidateException(Lang.as("保存失败，业务中心模式下不允许将车辆在多个公司的经营类型设置为租赁状态"));
        }
        // Rewinds because the counting loop left the cursor at the end.
        dataIn.first();
        while (dataIn.fetch()) {
            String subCorpNo = dataIn.getString("corp_no_");
            PCarRegistrationEntity.AffiliatedType affiliatedType = dataIn.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class);
            PCarRegistrationEntity.AcquisitionStatus acquisitionStatus = dataIn.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class);
            // 调用对应子帐套服务
            RemoteToken remoteToken = new RemoteToken(handle, subCorpNo);
            DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callRemote(remoteToken, DataRow.of(
                    "car_num_", carNum
            )).elseThrow();
            // A sub-company without the plate throws, after earlier sub-companies in the list have
            // already been modified.
            if (carSet.eof()) {
                throw new DataValidateException(String.format(Lang.as("公司 %s 为查询到车辆 %s 信息"), subCorpNo, carNum));
            }
            // Rows whose type and status already match the sub-company's values are skipped, so no
            // remote modify runs for them.
            if (carSet.getInt("affiliated_type_") == dataIn.getInt("affiliated_type_") && carSet.getInt("acquisition_status_") == dataIn.getInt("acquisition_status_")) {
                // 修改前后一致， 不需要操作
                continue;
            }
            FplServices.SvrPCarRegistrationBase.modify.callRemote(remoteToken, DataRow.of(
                    "car_num_", carNum,
                    "affiliated_type_", affiliatedType,
                    "acquisition_status_", acquisitionStatus

            )).elseThrow();
        }
        return dataIn.setOk();
    }

    /**
     * Counts non-disabled cars per corp for a fixed list of seven corp numbers and splits them
     * into attachment_num_ and own_num_.
     */
    @Description("车辆汇总功能")
    public DataSet statisticsCar(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // affiliated_ is 0 when affiliated_type_ is 2 and 1 otherwise; grouping yields up to two
        // rows per corp.
        query.add("select corp_no_,(case when affiliated_type_ =2 then 0 else 1 end) as affiliated_, count(*) num from %s",
                "p_car_registration");
        query.addWhere().neq("status_", PCarRegistrationEntity.CarStatus.已停用)
                .in("corp_no_", List.of("222018", "222002", "222010", "222011", "222012", "222031", "222038"))
                .build();
        query.add("group by corp_no_,affiliated_");
        query.openReadonly();
        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // Merges the up to two query rows into one output row per corp: affiliated_ 0 goes to
            // attachment_num_, 1 to own_num_.
            if (dataSet.locate("corp_no_", query.getString("corp_no_"))) {
                if (query.getInt("affiliated_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }
            } else {
                dataSet.append();
                dataSet.setValue("corp_no_", query.getString("corp_no_"));
                if (query.getInt("affiliated_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }
            }
        }
        dataSet.first();
        while (dataSet.fetch()) {
            String name = ourInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
            // sum_num_ adds the two counts for each corp after both query rows have been merged.
            dataSet.setValue("sum_num_", dataSet.getInt("attachment_num_") + dataSet.getInt("own_num_"));
        }
        return dataSet.setOk();
    }

    /**
     * For each car of the caller's group account, compares 27 fields and attachment presence with
     * the same plate in every sub-company. It returns the group row followed by each differing sub
     * row, marking differences in diff_ fields, and converts codes to names for display.
     */
    @Description("车辆字段差异查询")
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 根据当前帐套获取对应集团主公司以及子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        // set holds only sub-companies; set2 adds the caller's own account so one query covers all
        // of them.
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        // Fields compared between group and sub-company rows; every field is compared as text
        // apart from the two special cases in the loop.
        String[] checkFields = new String[]{"nature_of_use_", "plate_name_", "car_id_code_", "registration_date_", "date_of_issue_", "engine_no_",
                "mandatory_scrap_date_", "issuing_authority_", "chip_no_", "approved_load_", "car_brand_", "preparation_quality_",
                "total_mass_", "car_length_", "car_height_", "car_width_", "certificate_organ_", "license_no_", "certificate_date_",
                "owner_", "cartoon_no_", "vehicle_fabric_", "status_", "acquisition_status_", "cost_type_", "affiliated_type_", "car_type_"};
        String checkFieldsStr = String.join(",", checkFields);
        //查询集团所有车辆信息
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,car_no_,car_num_,");
        query.add(checkFieldsStr);
        query.add(" from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2)
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();

        //集团公司车辆信息
        List<DataRow> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();
        //车辆类型
        MysqlQuery carTypeQuery = new MysqlQuery(handle);
        carTypeQuery.add("select corp_no_,code_,name_ from %s", "p_car_type");
        carTypeQuery.addWhere().in("corp_no_", set2).build();
        carTypeQuery.openReadonly();
        // Keys are corp-code, e.g. "C1-T3", because each account has its own type codes; on
        // duplicate keys the first name is kept.
        Map<String, String> carTypeMap = carTypeQuery.records().stream().collect(Collectors.toMap(item1 -> item1.getString("corp_no_") + "-" + item1.getString("code_"),
                item1 -> item1.getString("name_"), (k1, k2) -> k1));
        //集团车辆附件
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        // Grouping by car and type only records whether a non-deleted attachment of that type
        // exists for a car.
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo()).eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();
        //子公司车辆附件
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set).eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        // setMaximum(-1) lifts the row cap, so every sub-company attachment is available to
        // locate.
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;
        DataSet resultSet = new DataSet();
        for (DataRow groupCarRow : groupCar) {
            String groupCarNo = groupCarRow.getString("car_no_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Stores true or false per attachment type on the group row so it can be compared
                // with each sub row.
                groupCarRow.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()));
            }
            // The group row is appended first and is removed again at the end if no sub-company
            // row differs.
            resultSet.append().current().copyValues(groupCarRow);
            boolean needInsert = false;
            boolean anyInsert = false;
            for (String corp : set) {
                needInsert = false;
                // Sub-companies without this plate are skipped; groupCheckSub reports those.
                if (query.locate("corp_no_;car_num_", corp, groupCarRow.getString("car_num_"))) {
                    DataRow dataRow = new DataRow();
                    dataRow.copyValues(query.current());
                    for (String field : checkFields) {
                        // 经营类型仅在集团或子公司一方为挂靠时比较
                        if (field.equals("affiliated_type_")) {
                            // The affiliated type counts only when at least one side is 挂靠; e.g.
                            // 自有 against 托管 is not flagged.
                            PCarRegistrationEntity.AffiliatedType groupAffiliatedType = groupCarRow.getEnum(field, PCarRegistrationEntity.AffiliatedType.class);
                            PCarRegistrationEntity.AffiliatedType subAffiliatedType = query.getEnum(field, PCarRegistrationEntity.AffiliatedType.class);
                            if (PCarRegistrationEntity.AffiliatedType.挂靠 != groupAffiliatedType && PCarRegistrationEntity.AffiliatedType.挂靠 != subAffiliatedType) {
                                continue;
                            }
                        }
                        // Car types are compared by name through carTypeMap because codes differ
                        // per account, e.g. group T1 and sub T9 both named the same match.
                        if (field.equals("car_type_") && !Utils.isEmpty(carTypeMap)) {
                            String groupKey = groupCarRow.getString("corp_no_") + "-" + groupCarRow.getString(field);
                            String subKey = query.getString("corp_no_") + "-" + query.getString(field);
                            String groupName = carTypeMap.getOrDefault(groupKey, groupCarRow.getString(field)).trim();
                            String subName = carTypeMap.getOrDefault(subKey, query.getString(field)).trim();
                            if (!groupName.equals(subName)) {   //按车辆类型名称比较
                                dataRow.setValue("diff_" + field, field);
                                needInsert = true;
                            }
                        } else {
                            // Other fields compare as strings; each difference writes
                            // diff_<field>=<field>.
                            if (!query.getString(field).equals(groupCarRow.getString(field))) {
                                dataRow.setValue("diff_" + field, field);
                                needInsert = true;
                            }
                        }
                    }

                    //比较证件资料，只保留有不一致证件行
                    String subCarNo = dataRow.getString("car_no_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        dataRow.setValue(field, subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCarNo, item.ordinal()));
                        // A sub row is flagged when an attachment type exists on one side only.
                        if (dataRow.getBoolean(field) != groupCarRow.getBoolean(field)) {
                            dataRow.setValue("diff_" + field, field);
                            needInsert = true;
                        }
                    }

                    if (needInsert) {
                        resultSet.append().current().copyValues(dataRow);
                        anyInsert = true;
                    }
                }
            }
            // When no sub-company row differed, the group row appended earlier is located by corp
            // and plate and deleted.
            if (!anyInsert) {     //如果集团和所有子公司车辆均没有差异，就把集团车辆删除不显示
                resultSet.locate("corp_no_;car_num_", handle.getCorpNo(), groupCarRow.getString("car_num_"));
                resultSet.delete();
            }
        }
        resultSet.first();
        while (resultSet.fetch()) {
            String name = ourInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
            // Ordinals become enum names, car type codes become names and attachment flags become
            // 存在 or 不存在 for display.
            resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
            resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
            resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
            resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
            resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
            resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());
            //车辆类型
            String carTypeKey = resultSet.getString("corp_no_") + "-" + resultSet.getString("car_type_");
            resultSet.setValue("car_type_", carTypeMap.getOrDefault(carTypeKey, resultSet.getString("car_type_")));

            for (PAccessorysEntity.ObjType item : enclosureList) {
                resultSet.setValue(item.getobjTypeName(), resultSet.getBoolean(item.getobjTypeName()) ? Lang.as("存在") : Lang.as("不存在"));
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists the caller's group cars whose plate is missing in at least one sub-company, with
     * display names and the group's own attachment presence.
     */
    @Description("查询集团存在但子公司不存在的车辆")
    public DataSet groupCheckSub(IHandle handle, DataRow headIn) throws DataValidateException {
        // 根据当前帐套获取对应集团主公司以及子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        //查询集团所有车辆信息
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2)
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();
        //集团公司车辆信息
        List<DataRow> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();
        //集团车辆附件
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo()).eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;
        DataSet resultSet = new DataSet();
        for (DataRow groupCarRow : groupCar) {
            for (String subCorpNo : set) {
                // A group car is added once, at the first sub-company missing it; break stops
                // checking the others.
                if (!query.locate("corp_no_;car_num_", subCorpNo, groupCarRow.getString("car_num_"))) {
                    resultSet.append().current().copyValues(groupCarRow);
                    String name = ourInfoList.getShortName(resultSet.getString("corp_no_"));
                    resultSet.setValue("corp_name_", name);
                    resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
                    resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
                    resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
                    resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
                    resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
                    resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());

                    //车辆证件
                    String groupCarNo = groupCarRow.getString("car_no_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        resultSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()) ? Lang.as("存在") : Lang.as("不存在"));
                    }
                    break;
                }
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists sub-company cars whose plate does not exist among the caller's group cars, with
     * display names and attachment presence.
     */
    @Description("查询子公司存在但集团不存在的车辆")
    public DataSet subCheckGroup(IHandle handle, DataRow headIn) throws DataValidateException {
        // 根据当前帐套获取对应集团主公司以及子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        //查询集团所有车辆信息
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2)
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();
        //集团公司车辆信息
        List<String> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).map(item1 -> item1.getString("car_num_")).toList();
        //子公司车辆附件
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set).eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        // setMaximum(-1) lifts the row cap so that every sub-company attachment row is loaded.
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;
        DataSet resultSet = new DataSet();
        for (DataRow subCarRow : query) {
            // Rows from the caller's own account are skipped, and so are sub rows whose plate the
            // group also has.
            if (!(handle.getCorpNo().equals(subCarRow.getString("corp_no_"))) && !groupCar.contains(subCarRow.getString("car_num_"))) {
                resultSet.append().current().copyValues(subCarRow);
                String name = ourInfoList.getShortName(subCarRow.getString("corp_no_"));
                resultSet.setValue("corp_name_", name);
                resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
                resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
                resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
                resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
                resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
                resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());

                //车辆证件
                String groupCarNo = resultSet.getString("car_no_");
                // Attachment presence is looked up by this car's car_no_ and type among the loaded
                // sub-company attachments.
                for (PAccessorysEntity.ObjType item : enclosureList) {
                    resultSet.setValue(item.getobjTypeName(), subEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()) ? Lang.as("存在") : Lang.as("不存在"));
                }
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists 使用中 cars whose driving license scrap date, or transport license expiry, falls after
     * now and within one month, one row per flagged license.
     */
    @Description("查询下月过期车辆")
    public DataSet searchNextMonthExpiredCars(IHandle handle, DataRow headIn) {
        Datetime now = new Datetime();
        Datetime nextMonthTime = now.inc(Datetime.DateType.Month, 1);
        // 0:全部查询，1:行驶证，2:道路运输证
        int licenseType = headIn.getInt("license_type_");
        SqlQuery query = new MysqlQuery(handle);
        query.add("select car_num_,date_of_issue_,mandatory_scrap_date_,certificate_date_,trans_lic_years_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("status_", PCarRegistrationEntity.CarStatus.使用中);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }

        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("car_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        //行驶证，道路运输证下月到期或即将到期
        query.add("and ((mandatory_scrap_date_ > '%s'", now);
        // Appended after build() so it extends the WHERE clause. The transport expiry is
        // certificate_date_ plus trans_lic_years_ years, e.g. 4 years after the certificate date.
        query.add("and mandatory_scrap_date_ <= '%s')", nextMonthTime);
        query.add("or (date_add(certificate_date_, interval trans_lic_years_ year) > '%s'", now);
        query.add("and date_add(certificate_date_, interval trans_lic_years_ year) <= '%s'))", nextMonthTime);
        query.openReadonly();
        // Authorization is applied to the opened rows before the per-row checks.
        ResourceAuthUtils.hookUnauthorizedCar(handle, query, "car_num_");
        DataSet resultSet = new DataSet();
        query.first();
        while (query.fetch()) {
            if (licenseType == 0 || licenseType == 1) {
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(query.current());
                // Only 即将过期 results produce rows, so one car can yield two rows when both licenses
                // qualify.
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("car_num_", query.getString("car_num_"))
                            .setValue("license_type_", Lang.as("行驶证"))
                            .setValue("issue_time_", query.getString("date_of_issue_"))
                            .setValue("expire_time_", query.getString("mandatory_scrap_date_"));
                }
            }
            if (licenseType == 0 || licenseType == 2) {
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkTransportLicense(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    // The expire time is computed in Java the same way as in the SQL: certificate
                    // date plus trans_lic_years_ years.
                    resultSet.append().setValue("car_num_", query.getString("car_num_"))
                            .setValue("license_type_", Lang.as("道路运输证"))
                            .setValue("issue_time_", query.getString("certificate_date_"))
                            .setValue("expire_time_", query.getDatetime("certificate_date_").inc(Datetime.DateType.Year, query.getInt("trans_lic_years_")));
                }
            }
        }
        return resultSet.setOk();
    }

    /**
     * When the plate exists, the current user is granted 已授权 on it and the car is returned;
     * otherwise an empty ok DataSet comes back.
     */
    @Description("新增车辆查询车辆是否存在，并且自动授权")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet appendCheckCarNumAndAuth(IHandle handle, DataRow headIn) {
        EntityOne<PCarRegistrationEntity> carOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", headIn.getString("car_num_"));
        });
        if (carOne.isEmpty()) {
            return new DataSet().setOk();
        }
        // 将当前操作人员加入车辆授权列表
        DataSet resourceSet = new DataSet();
        resourceSet.head().setValue("status_", CarResourceAuthEntity.CarResourceStatus.已授权).setValue("user_code_", handle.getUserCode());
        resourceSet.append().setValue("car_num_", carOne.get().getCarNum_());

        // The batchSave result is not checked, so the car is returned even if the grant fails.
        AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, resourceSet);

        return carOne.dataSet().setOk();
    }

    /**
     * Lists non-disabled cars created by the current user that lack at least one of three required
     * attachment types, with a true or false column per type.
     */
    @Description("查询证件缺失车辆")
    public DataSet searchMissAttachment(IHandle handle, DataRow headIn) {
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select car_no_,car_num_,vehicle_fabric_,acquisition_status_,plate_name_ from %s", "p_car_registration");
        SqlWhere sqlWhere = dataOut.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo())
                .eq("create_user_", handle.getUserCode())
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用.ordinal());
        if (headIn.hasValue("vehicle_fabric_")) {
            sqlWhere.eq("vehicle_fabric_", headIn.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class));
        }
        if (headIn.hasValue("acquisition_status_")) {
            sqlWhere.eq("acquisition_status_", headIn.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class));
        }
        if (headIn.hasValue("searchText")) {
            sqlWhere.AND().like("car_num_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All)
                    .or().like("plate_name_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All);
        }
        sqlWhere.build();
        dataOut.openReadonly();

        // No matching cars returns at once, before the attachment query, which would otherwise get
        // an empty IN list.
        if (dataOut.eof()) {
            return dataOut.setOk();
        }

        List<String> carNoList = dataOut.records().stream().map(row -> row.getString("car_no_")).toList();
        // The required types are 行驶证, 行驶证反面 and 道路运输证; their ordinals also serve as the result
        // column names.
        List<Integer> carObjType = Arrays.asList(PAccessorysEntity.ObjType.行驶证.ordinal(), PAccessorysEntity.ObjType.行驶证反面.ordinal(), PAccessorysEntity.ObjType.道路运输证.ordinal());
        // Any attachment whose status is not 删除 counts as present.
        DataSet attachSet = EntityQuery.findDataSet(handle, PAccessorysEntity.class, where2 -> {
            where2.neq("status_", PAccessorysEntity.Status.删除).eq("type_", PAccessorysEntity.Type.车辆)
                    .in("obj_type_", carObjType).in("obj_code_", carNoList);
        });
        int maxRecord = 500;
        if (headIn.hasValue("maxRecord")) {
            maxRecord = headIn.getInt("maxRecord");
        }
        dataOut.first();
        while (dataOut.fetch()) {
            String carNo = dataOut.getString("car_no_");
            boolean inNeedDel = true;
            // Each column is named by the type ordinal as a string, holding true when that
            // attachment exists.
            for (Integer objType : carObjType) {
                if (attachSet.locate("obj_code_;obj_type_", carNo, objType)) {
                    dataOut.setValue(String.valueOf(objType), true);
                } else {
                    dataOut.setValue(String.valueOf(objType), false);
                    inNeedDel = false;
                }
            }
            // Cars holding all three attachments are removed; remaining cars past maxRecord by
            // record number are removed too.
            if (inNeedDel) {
                dataOut.delete();
            } else {
                if (dataOut.recNo() > maxRecord) {
                    dataOut.delete();
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Extension points for this service; each method is called only when PluginFactory finds an
     * implementation for the call.
     */
    public interface Plugin_SvrPCarRegistration_fpl extends Plugin {
        /**
         * Called after append2 saves a car and binds its license images, with the new car number
         * and plate.
         */
        void append2_sync(IHandle handle, String carNo, String carNum) throws ServiceExecuteException;

        /**
         * Called before saveCarcertificateNew changes anything; throwing here stops the save.
         */
        void saveCarcertificateNew_dataValidate(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException, DataValidateException;

        /**
         * Called last in saveCarcertificateNew, after the modify and any driver re-binding.
         */
        void saveCarcertificateNew_otherOpera(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException;

        /**
         * Returns the affiliated_type_ values allowed for the handle; the searches use it in an IN
         * clause.
         */
        List<Object> getAffiliatedType(IHandle handle);

        void modify_after(IHandle handle, DataRow headIn, String carNo) throws DataValidateException, DataQueryException, ServiceExecuteException, WorkingException;

        /**
         * Does all the work of batchUpdateToTrafficBureau; its boolean is returned to the caller.
         */
        boolean batchUpdateToTrafficBureau(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataQueryException;

        /**
         * Derives an affiliated type ordinal from the owner name when an import row has no exact
         * enum name.
         */
        Integer importExcelCar_attachAffiliatedType(String owner);

        /**
         * Derives an acquisition status ordinal from the owner name when an import row has no
         * exact enum name.
         */
        Integer importExcelCar_attachAcquisitionStatus(String owner);

        /**
         * Called after importExcelCar commits, with the source rows and one entity per imported
         * car.
         */
        void importExcelCar_sync(IHandle handle, DataSet dataIn, LinkedList<PCarRegistrationEntity> linkedList) throws ServiceExecuteException, WorkingException;

        /**
         * Called after appendCarNum, whether or not the car was newly inserted, with the defaulted
         * type and energy codes.
         */
        void appendCarNum_sync(IHandle handle, DataRow headIn, String carType, String carEnergyType) throws DataValidateException, ServiceExecuteException, WorkingException;

        /**
         * Returns car_no_ values that searchAllLoad excludes when shipping_type_ is given.
         */
        List<String> searchAllLoad_shippingType(IHandle handle, DataRow headIn);

        /**
         * Fills dataOut in place for searchAllLoad when obj_tb_no_ is given; the later sort reads
         * forecast_.
         */
        void searchAllLoad_CarLocationForecast(IHandle handle, DataRow headIn, DataSet dataOut);
    }
}

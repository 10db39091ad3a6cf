/*
 * Searches the current corporation's rows in p_car_registration, narrowing them by whichever
 * header fields are filled, and returns the opened query itself as the service result. process
 * builds the WHERE clause from the header and opens the query. Then, depending on two header
 * flags, it runs the resource-authorization hook and adds display names to each row through
 * setDataSet. setDataSet works on rows that are already loaded, so it must run after openReadonly.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.npl.entity.CarTypeEntity;
import com.sytenix.npl.entity.GPSPlatformType;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.utils.ResourceAuthUtils;

import jakarta.persistence.Column;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.csp.api.ApiCategoryCommon;
import site.obvoro.csp.api.CspServer;

@Component
public class SvrPCarRegistrationBaseSearch extends CustomEntityService<SvrPCarRegistrationBaseSearch.HeadInEntity, EmptyEntity, EmptyEntity,
        PCarRegistrationEntity> {

    /**
     * Search header in which every string filter left null or empty is skipped; the Boolean flags
     * count as off when null.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "司机用户代码", length = 30)
        String driver_user_code_;
        @Column(name = "车牌颜色", length = 11)
        String color_code_;
        @Column(name = "车牌号", length = 20)
        String car_num_;
        @Column(name = "车辆编号", length = 20)
        private String car_no_;
        @Column(name = "使用性质", length = 11)
        String nature_of_use_;
        @Column(name = "车辆类型", length = 30)
        String car_type_;
        @Column(name = "车辆能源类型", length = 20)
        String car_energy_type_;
        @Column(name = "品牌型号", length = 30)
        String model_number_;
        @Column(name = "车队", length = 20)
        String fleet_num_;
        @Column(name = "装载状态", length = 11)
        String load_status_;
        @Column(name = "车辆结构", length = 11)
        String vehicle_fabric_;
        @Column(name = "状态", length = 11)
        String status_;
        /**
         * Excludes a status instead of matching one: it produces status_ <> value and can be
         * combined with status_.
         */
        @Column(name = "状态", length = 11)
        String not_status_;
        @Column(name = "认证状态", length = 11)
        String auth_type_;
        /**
         * Comma-separated list, so "1,3" becomes affiliated_type_ in ('1','3').
         */
        @Column(name = "经营类型", length = 11)
        String affiliated_type_;
        @Column(name = "购置状态", length = 11)
        String acquisition_status_;
        @Column(name = "成本类型", length = 11)
        String cost_type_;

        @Column(name = "所有人", length = 30)
        String plate_name_;

        @Column(name = "所有人模糊查询条件", length = 30)
        String plate_name_like_;

        @Column(name = "车牌号查询条件", length = 30)
        String car_num_like_;

        @Column(name = "查询条件", length = 30)
        String search_text_;

        @Column(name = "查询条数", length = 4)
        Integer maxRecord;

        /**
         * Only true skips the resource-authorization hook; null and false both run it.
         */
        @Column(name = "资源授权查询", length = 4)
        Boolean isResourceAuth;

        /**
         * Only true skips the name columns filled by setDataSet; null and false fill them.
         */
        @Column(name = "不设置车辆类型、车辆能源类型、车队、所属平台名称回显", length = 4)
        Boolean noSetName;

        /**
         * Comma-separated plate numbers matched with IN, e.g. "A1,B2" gives car_num_ in
         * ('A1','B2'); this is ANDed with car_num_ and car_num_like_ when those are also set.
         */
        @Column(name = "批量查询(车牌号)")
        String batch_car_nums_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        var sql = new MysqlQuery(handle);
        sql.add("select * from %s", "p_car_registration");
        final SqlWhere where = sql.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn != null) {
            if (!Utils.isEmpty(headIn.driver_user_code_)) {
                where.eq("driver_user_code_", headIn.driver_user_code_);
            }
            if (!Utils.isEmpty(headIn.color_code_)) {
                where.eq("color_code_", headIn.color_code_);
            }
            if (!Utils.isEmpty(headIn.nature_of_use_)) {
                where.eq("nature_of_use_", headIn.nature_of_use_);
            }
            if (!Utils.isEmpty(headIn.car_type_)) {
                where.eq("car_type_", headIn.car_type_);
            }
            if (!Utils.isEmpty(headIn.car_energy_type_)) {
                where.eq("car_energy_type_", headIn.car_energy_type_);
            }
            if (!Utils.isEmpty(headIn.model_number_)) {
                where.eq("model_number_", headIn.model_number_);
            }
            if (!Utils.isEmpty(headIn.fleet_num_)) {
                where.eq("fleet_num_", headIn.fleet_num_);
            }
            if (!Utils.isEmpty(headIn.load_status_)) {
                where.eq("load_status_", headIn.load_status_);
            }
            if (!Utils.isEmpty(headIn.vehicle_fabric_)) {
                where.eq("vehicle_fabric_", headIn.vehicle_fabric_);
            }
            if (!Utils.isEmpty(headIn.status_)) {
                where.eq("status_", headIn.status_);
            }
            if (!Utils.isEmpty(headIn.not_status_)) {
                where.neq("status_", headIn.not_status_);
            }
            if (!Utils.isEmpty(headIn.auth_type_)) {
                where.eq("auth_type_", headIn.auth_type_);
            }
            if (!Utils.isEmpty(headIn.affiliated_type_)) {
                where.in("affiliated_type_", List.of(headIn.affiliated_type_.split(",")));
            }
            if (!Utils.isEmpty(headIn.acquisition_status_)) {
                where.eq("acquisition_status_", headIn.acquisition_status_);
            }
            if (!Utils.isEmpty(headIn.cost_type_)) {
                where.eq("cost_type_", headIn.cost_type_);
            }
            if (!Utils.isEmpty(headIn.car_num_)) {
                where.eq("car_num_", headIn.car_num_);
            }
            if (!Utils.isEmpty(headIn.car_no_)) {
                where.eq("car_no_", headIn.car_no_);
            }
            if (!Utils.isEmpty(headIn.plate_name_)) {
                where.eq("plate_name_", headIn.plate_name_);
            }
            // When the clause already has conditions, the like goes into a sub-clause obtained
            // through AND().or() instead of being added directly.
            if (!Utils.isEmpty(headIn.plate_name_like_)) {
                var subWhere = where;
                if (where.size() > 0) {
                    subWhere = where.AND().or();
                }
                subWhere.like("plate_name_", headIn.plate_name_like_, SqlWhere.LinkOptionEnum.All);
            }

            if (!Utils.isEmpty(headIn.car_num_like_)) {
                var subWhere = where;
                if (where.size() > 0) {
                    subWhere = where.AND().or();
                }
                subWhere.like("car_num_", headIn.car_num_like_, SqlWhere.LinkOptionEnum.All);
            }
            if (!Utils.isEmpty(headIn.batch_car_nums_)) {
                // String.split keeps empty inner items, so "A1,,B2" also puts an empty string into
                // the list.
                String[] split = headIn.batch_car_nums_.split(",");
                where.in("car_num_", Arrays.asList(split));
            }
        }
        where.build();
        sql.openReadonly();
        // The hook gets the opened query and the plate column, so it works on rows already loaded
        // rather than on the SQL.
        if (headIn == null || headIn.isResourceAuth == null || !headIn.isResourceAuth) {
            ResourceAuthUtils.hookUnauthorizedCar(handle, sql, "car_num_");
        }
        if (headIn == null || headIn.noSetName == null || !headIn.noSetName) {
            // Enrichment writes into the same query object that is returned below, so the added
            // columns reach the caller.
            setDataSet(handle, sql);
        }
        return sql.setOk();
    }

    /**
     * Adds car type, energy type, fleet and GPS platform name columns to each row of an opened
     * data set. The two caches and the category map are set up once before the loop and reused for
     * every row.
     */
    private void setDataSet(IHandle handle, DataSet dataSet) throws DataValidateException {

        BatchCache<CarTypeEntity> carTypeBatch = EntityQuery.findBatch(handle, CarTypeEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        ApiCategoryCommon apiCategoryCommon = CspServer.target(ApiCategoryCommon.class);
        // Categories are requested under the energy-type parent code, with corp_no_ fixed to
        // "000000" rather than the caller's corporation, and turned into a code_-to-name_ map.
        Map<String, String> categoryMap = apiCategoryCommon
                .search(handle
                        , new DataRow()
                                .setValue("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode())
                                .setValue("corp_no_", "000000")
                                .toDataSet())
                .toMap("code_", "name_");
        dataSet.first();
        while (dataSet.fetch()) {
            String carTypeName = carTypeBatch.getOrDefault(CarTypeEntity::getName_, dataSet.getString("car_type_"));
            dataSet.setValue("car_type__name", carTypeName);
            // The energy name is written only when the map has the row's code; the car type and
            // fleet names are written on every row.
            if (!Utils.isEmpty(categoryMap) && categoryMap.containsKey(dataSet.getString("car_energy_type_"))) {
                dataSet.setValue("car_energy_type__name", categoryMap.get(dataSet.getString("car_energy_type_")));
            }
            String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("fleet_num_"));
            dataSet.setValue("fleet_num__name", deptName);
            // The raw platform value is copied to gps_platform_name_ before gps_platform_ is
            // overwritten with the GPSPlatformType result, so swapping the two lines would lose
            // it. Rows with an empty platform keep their value.
            if (!Utils.isEmpty(dataSet.getString("gps_platform_"))) {
                dataSet.setValue("gps_platform_name_", dataSet.getString("gps_platform_"));
                dataSet.setValue("gps_platform_", GPSPlatformType.getType(dataSet.getString("gps_platform_")));
            }
        }
    }
}

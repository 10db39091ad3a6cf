/*
 * Applies a partial update to one existing vehicle registration record, found by its plate number,
 * then hands the same input to an optional sync plugin. process normalises and checks the plate
 * and the total mass, takes a lock keyed by the registration group key and the plate, and loads
 * the record by car_num_. A missing record raises an error. Otherwise each supplied input field is
 * copied onto the record, and the saved data becomes the result. Once the lock is closed, a
 * registered Plugin_SvrPCarRegistrationBaseModify_process, if any, receives the input, and
 * runProcess lets outside callers run the whole flow without getting the result set back.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.api.xiaoya.VehiclePlateUtil;
import com.sytenix.npl.entity.GPSPlatformType;
import com.sytenix.npl.entity.PCarRegistrationEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 *车辆修改接口图加锁
 */
@Component
public class SvrPCarRegistrationBaseModify extends CustomEntityService<SvrPCarRegistrationBaseModify.HeadInEntity, EmptyEntity, EmptyEntity, PCarRegistrationEntity> {


    /**
     * Request header for a modification. Apart from car_num_, which picks the record, every field
     * is an optional change: process leaves the stored value untouched when the field is null, and
     * for a few string fields also when it is empty.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        /**
         * Defaults to true when the caller does not supply it. process never reads it, so it only
         * reaches the sync plugin as part of headIn.
         */
        @Column(name = "是否同步标志位-默认进行同步", length = 10)
        public Boolean enableSync = true;

        /**
         * Used only as the lookup key and lock key after trimming and uppercasing. It is never
         * written back to the record, so a plate cannot be renamed through this service.
         */
        @Column(name = "车牌号", length = 20, nullable = false)
        public String car_num_;

        /**
         * Copied to the record's car id only when non-null, so a caller cannot clear an existing
         * id.
         */
        @Column(name = "第三方车辆id", length = 20)
        Integer car_id_;

        @Column(name = "车牌颜色", length = 11)
        Integer color_code_;

        @Column(name="使用性质",length=11)
        PCarRegistrationEntity.CarNatureOfUse nature_of_use_;

        @Column(name = "车辆类型", length = 30)
        String car_type_;

        @Column(name = "所有人", length = 30)
        String plate_name_;
        @Column(name = "识别代码", length = 32)
        String car_id_code_;

        @Column(name = "注册日期", columnDefinition = "datetime")
        Datetime registration_date_;

        @Column(name = "发证日期", columnDefinition = "datetime")
        Datetime date_of_issue_;

        @Column(name = "发动机号", length = 20)
        String engine_no_;

        @Column(name = "报废期止", columnDefinition = "datetime")
        Datetime mandatory_scrap_date_;

        @Column(name = "发证机关", length = 30)
        String issuing_authority_;
        @Column(name = "证芯编号", length = 30)
        String chip_no_;

        @Column(name = "核定载重", length = 18)
        Double approved_load_;

        @Column(name = "车辆品牌", length = 30)
        String car_brand_;

        @Column(name = "装备质量", length = 18)
        Double preparation_quality_;

        @Column(name = "总质量", length = 18)
        Double total_mass_;

        @Column(name = "车长", length = 18)
        Double car_length_;
        @Column(name = "车高", length = 18)
        Double car_height_;
        @Column(name = "车宽", length = 18)
        Double car_width_;
        @Column(name = "核发机关", length = 100)
        String certificate_organ_;
        @Column(name = "道路运输号", length = 100)
        String transport_no_;
        @Column(name = "运输证号", length = 100)
        String license_no_;

        @Column(name = "运输证有效年限", length = 4)
        Integer trans_lic_years_;

        /**
         * Has the same column label as date_of_issue_, but process copies it through
         * setCertificate_date_, while date_of_issue_ goes through setDateOfIssue_, so the two
         * values stay separate.
         */
        @Column(name = "发证日期", columnDefinition = "datetime")
        Datetime certificate_date_;

        @Column(name = "所属人", length = 10)
        String owner_;
        @Column(name = "闽卡通号", length = 30)
        String cartoon_no_;

        @Column(name = "车队", length = 20)
        String fleet_num_;

        @Column(name = "车辆能源类型", length = 20)
        String car_energy_type_;

        /**
         * Passed straight through as the enum value when non-null.
         */
        @Column(name = "状态", length = 11)
        PCarRegistrationEntity.CarStatus status_;

        @Column(name="装载状态", length=11)
        Integer load_status_;

        @Column(name = "车辆颜色", length = 11)
        String car_color_;

        @Column(name = "购置状态", length = 11)
        public PCarRegistrationEntity.AcquisitionStatus acquisition_status_;

        /**
         * Not stored as the enum itself. process writes its ordinal, so the stored number depends
         * on the constant's position in AffiliatedType.
         */
        @Column(name = "经营类型", length = 11)
        public PCarRegistrationEntity.AffiliatedType affiliated_type_;

        @Column(name = "成本类型", length = 11)
        PCarRegistrationEntity.CostTypeEnum cost_type_;

        /**
         * Expected to hold a numeric index into GPSPlatformType.values(). process converts it to
         * that constant's name before storing, and ignores non-numeric text.
         */
        @Column(name = "所属GPS平台", length = 20)
        String gps_platform_;

        @Column(name = "债权对象", length = 30)
        String debt_obj_;

        @Column(name = "排序", length = 4)
        Integer sort_;

        @Column(name = "备注", length = 100)
        String remark_;

        @Column(name="车辆结构",length = 11)
        private Integer vehicle_fabric_;


        public Boolean getEnableSync() {
            return enableSync;
        }

        public void setEnableSync(Boolean enableSync) {
            this.enableSync = enableSync;
        }

        public String getCar_num_() {
            return car_num_;
        }

        public void setCar_num_(String car_num_) {
            this.car_num_ = car_num_;
        }

        public Integer getColor_code_() {
            return color_code_;
        }

        public void setColor_code_(Integer color_code_) {
            this.color_code_ = color_code_;
        }

        public PCarRegistrationEntity.CarNatureOfUse getNature_of_use_() {
            return nature_of_use_;
        }

        public void setNature_of_use_(PCarRegistrationEntity.CarNatureOfUse nature_of_use_) {
            this.nature_of_use_ = nature_of_use_;
        }

        public String getCar_type_() {
            return car_type_;
        }

        public void setCar_type_(String car_type_) {
            this.car_type_ = car_type_;
        }

        public String getPlate_name_() {
            return plate_name_;
        }

        public void setPlate_name_(String plate_name_) {
            this.plate_name_ = plate_name_;
        }

        public String getCar_id_code_() {
            return car_id_code_;
        }

        public void setCar_id_code_(String car_id_code_) {
            this.car_id_code_ = car_id_code_;
        }

        public Datetime getRegistration_date_() {
            return registration_date_;
        }

        public void setRegistration_date_(Datetime registration_date_) {
            this.registration_date_ = registration_date_;
        }

        public Datetime getDate_of_issue_() {
            return date_of_issue_;
        }

        public void setDate_of_issue_(Datetime date_of_issue_) {
            this.date_of_issue_ = date_of_issue_;
        }

        public String getEngine_no_() {
            return engine_no_;
        }

        public void setEngine_no_(String engine_no_) {
            this.engine_no_ = engine_no_;
        }

        public Datetime getMandatory_scrap_date_() {
            return mandatory_scrap_date_;
        }

        public void setMandatory_scrap_date_(Datetime mandatory_scrap_date_) {
            this.mandatory_scrap_date_ = mandatory_scrap_date_;
        }

        public String getIssuing_authority_() {
            return issuing_authority_;
        }

        public void setIssuing_authority_(String issuing_authority_) {
            this.issuing_authority_ = issuing_authority_;
        }

        public String getChip_no_() {
            return chip_no_;
        }

        public void setChip_no_(String chip_no_) {
            this.chip_no_ = chip_no_;
        }

        public Double getApproved_load_() {
            return approved_load_;
        }

        public void setApproved_load_(Double approved_load_) {
            this.approved_load_ = approved_load_;
        }

        public String getCar_brand_() {
            return car_brand_;
        }

        public void setCar_brand_(String car_brand_) {
            this.car_brand_ = car_brand_;
        }

        public Double getPreparation_quality_() {
            return preparation_quality_;
        }

        public void setPreparation_quality_(Double preparation_quality_) {
            this.preparation_quality_ = preparation_quality_;
        }

        public Double getTotal_mass_() {
            return total_mass_;
        }

        public void setTotal_mass_(Double total_mass_) {
            this.total_mass_ = total_mass_;
        }

        public Double getCar_length_() {
            return car_length_;
        }

        public void setCar_length_(Double car_length_) {
            this.car_length_ = car_length_;
        }

        public Double getCar_height_() {
            return car_height_;
        }

        public void setCar_height_(Double car_height_) {
            this.car_height_ = car_height_;
        }

        public Double getCar_width_() {
            return car_width_;
        }

        public void setCar_width_(Double car_width_) {
            this.car_width_ = car_width_;
        }

        public String getCertificate_organ_() {
            return certificate_organ_;
        }

        public void setCertificate_organ_(String certificate_organ_) {
            this.certificate_organ_ = certificate_organ_;
        }

        public String getTransport_no_() {
            return transport_no_;
        }

        public void setTransport_no_(String transport_no_) {
            this.transport_no_ = transport_no_;
        }

        public String getLicense_no_() {
            return license_no_;
        }

        public void setLicense_no_(String license_no_) {
            this.license_no_ = license_no_;
        }

        public Datetime getCertificate_date_() {
            return certificate_date_;
        }

        public void setCertificate_date_(Datetime certificate_date_) {
            this.certificate_date_ = certificate_date_;
        }

        public String getOwner_() {
            return owner_;
        }

        public void setOwner_(String owner_) {
            this.owner_ = owner_;
        }

        public String getCartoon_no_() {
            return cartoon_no_;
        }

        public void setCartoon_no_(String cartoon_no_) {
            this.cartoon_no_ = cartoon_no_;
        }

        public String getFleet_num_() {
            return fleet_num_;
        }

        public void setFleet_num_(String fleet_num_) {
            this.fleet_num_ = fleet_num_;
        }

        public String getCar_energy_type_() {
            return car_energy_type_;
        }

        public void setCar_energy_type_(String car_energy_type_) {
            this.car_energy_type_ = car_energy_type_;
        }

        public PCarRegistrationEntity.CarStatus getStatus_() {
            return status_;
        }

        public void setStatus_(PCarRegistrationEntity.CarStatus status_) {
            this.status_ = status_;
        }

        public Integer getLoad_status_() {
            return load_status_;
        }

        public void setLoad_status_(Integer load_status_) {
            this.load_status_ = load_status_;
        }

        public String getCar_color_() {
            return car_color_;
        }

        public void setCar_color_(String car_color_) {
            this.car_color_ = car_color_;
        }

        public PCarRegistrationEntity.AcquisitionStatus getAcquisition_status_() {
            return acquisition_status_;
        }

        public void setAcquisition_status_(PCarRegistrationEntity.AcquisitionStatus acquisition_status_) {
            this.acquisition_status_ = acquisition_status_;
        }

        public PCarRegistrationEntity.AffiliatedType getAffiliated_type_() {
            return affiliated_type_;
        }

        public void setAffiliated_type_(PCarRegistrationEntity.AffiliatedType affiliated_type_) {
            this.affiliated_type_ = affiliated_type_;
        }

        public PCarRegistrationEntity.CostTypeEnum getCost_type_() {
            return cost_type_;
        }

        public void setCost_type_(PCarRegistrationEntity.CostTypeEnum cost_type_) {
            this.cost_type_ = cost_type_;
        }

        public String getGps_platform_() {
            return gps_platform_;
        }

        public void setGps_platform_(String gps_platform_) {
            this.gps_platform_ = gps_platform_;
        }

        public String getDebt_obj_() {
            return debt_obj_;
        }

        public void setDebt_obj_(String debt_obj_) {
            this.debt_obj_ = debt_obj_;
        }

        public Integer getSort_() {
            return sort_;
        }

        public void setSort_(Integer sort_) {
            this.sort_ = sort_;
        }

        public String getRemark_() {
            return remark_;
        }

        public void setRemark_(String remark_) {
            this.remark_ = remark_;
        }

        public Integer getVehicle_fabric_() {
            return vehicle_fabric_;
        }

        public void setVehicle_fabric_(Integer vehicle_fabric_) {
            this.vehicle_fabric_ = vehicle_fabric_;
        }

        public Integer getTrans_lic_years_() {
            return trans_lic_years_;
        }

        public void setTrans_lic_years_(Integer trans_lic_years_) {
            this.trans_lic_years_ = trans_lic_years_;
        }

        public Integer getCar_id_() {
            return car_id_;
        }

        public void setCar_id_(Integer car_id_) {
            this.car_id_ = car_id_;
        }


    }

    // 修改完成后的同步插件
    public interface Plugin_SvrPCarRegistrationBaseModify_process extends Plugin {
        /**
         * Called by process after the record update has been saved and the lock closed. It
         * receives the same headIn and bodyIn that process received, so it can see every requested
         * field, including enableSync.
         */
        void modify_sync(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException;
    }

    /**
     * Validates first and takes the lock second, so malformed input is rejected without touching
     * the lock or the database. The update and the read-back of the saved data then happen under
     * the lock, and the plugin runs after it.
     */
    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The normalised plate is used for the length check, the province check, the lock key and
        // the lookup alike. For example, " 闽a12345 " becomes "闽A12345", which has a length of 7.
        String carNum = Utils.trim(headIn.car_num_).toUpperCase();
        // Only runs when a total mass was supplied. String.valueOf turns the Double into text,
        // such as 12.5 into "12.5", and Utils.isNotNumeric decides whether that text is rejected.
        if(null!=headIn.total_mass_){
            if(Utils.isNotNumeric(String.valueOf(headIn.total_mass_))){
                throw new DataValidateException(Lang.as("总质量格式错误，请填写数值"));
            }
        }
        // Plates must be 7 or 8 characters after trimming. An empty or blank plate has length 0
        // and is rejected here with this length message.
        if (carNum.length() < 7 || carNum.length() > 8) {
            throw new DataValidateException(Lang.as("车牌号长度必须是7位或8位"));
        }
        // Checks the plate's leading province part with VehiclePlateUtil.isMacthArea1. The error
        // quotes only the first character, so "闽A12345" would be reported as "闽".
        if (!Utils.isEmpty(carNum)) {
            if (!VehiclePlateUtil.isMacthArea1(carNum))
                throw new DataValidateException(String.format(Lang.as("车牌号省份简称 %s 有误，请核对车牌号并修改"),
                        carNum.substring(0, 1)));
        }

        // Stays empty only if the try block exits by an exception, in which case the method never
        // reaches the return.
        DataSet resultSet = new DataSet();
        // try-with-resources closes the Locker when the block ends, before the plugin lookup.
        // Because of this, modify_sync runs without holding the plate lock.
        try (Locker lock = new Locker(PCarRegistrationEntity.buildGroupKey(handle), carNum) ) {
            // Waits with the 3000 value passed to requestLock. If the lock is not granted, the
            // call fails with the locker's own message and no record is read or changed.
            if (!lock.requestLock("修改车辆资料", 3000))
                throw new DataValidateException(lock.message());
            // Opens the single record whose car_num_ equals the normalised plate. isEmptyThrow
            // raises a DataQueryException naming the corporation number and the plate when nothing
            // matches, and update then applies the lambda to that record.
            EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class,
                            (SqlWhere where) -> where.eq("car_num_", carNum))
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("%s 没有车牌号为 %s 的车辆"),
                            handle.getCorpNo(), carNum))
                    .update(item -> {
                        // Each block below copies one input field only when it was supplied, so
                        // omitted fields keep their stored values.
                        if (headIn.color_code_ != null) {
                            item.setColorCode_(headIn.color_code_);
                        }
                        if( headIn.nature_of_use_ != null){
                            item.setNatureOfUse_(headIn.nature_of_use_);
                        }
                        // Unlike the null-checked strings, car_type_ is skipped when it is empty
                        // as well as when null, so "" cannot clear it. A plate_name_ of "" would
                        // still overwrite the stored owner name.
                        if (!Utils.isEmpty(headIn.car_type_)) {
                            item.setCarType_(headIn.car_type_);
                        }
                        if (null != headIn.plate_name_) {
                            item.setPlateName_(headIn.plate_name_);
                        }
                        if (null != headIn.car_id_code_) {
                            item.setCarIdCode_(headIn.car_id_code_);
                        }
                        if (null != headIn.registration_date_) {
                            item.setRegistrationDate_(headIn.registration_date_);
                        }
                        if (null != headIn.date_of_issue_) {
                            item.setDateOfIssue_(headIn.date_of_issue_);
                        }
                        if (null != headIn.engine_no_) {
                            item.setEngineNo_(headIn.engine_no_);
                        }
                        if (null != headIn.issuing_authority_) {
                            item.setIssuingAuthority_(headIn.issuing_authority_);
                        }
                        if (null != headIn.chip_no_) {
                            item.setChipNo_(headIn.chip_no_);
                        }
                        // The same empty-string rule as car_type_ applies here: an empty energy
                        // type keeps the stored value.
                        if (!Utils.isEmpty(headIn.car_energy_type_)) {
                            item.setCarEnergyType_(headIn.getCar_energy_type_());
                        }
                        if (null != headIn.approved_load_) {
                            item.setApprovedLoad_(headIn.approved_load_);
                        }
                        if (null != headIn.car_brand_) {
                            item.setCar_brand_(headIn.car_brand_);
                        }
                        // This is the value checked numerically before the lock was taken. The
                        // dimensions below have no such check and are copied whenever they are
                        // non-null.
                        if(null != headIn.total_mass_){
                            item.setTotalMass_(headIn.total_mass_);
                        }
                        if(null != headIn.car_length_){
                            item.setCarLength_(headIn.car_length_);
                        }
                        if(null != headIn.car_width_){
                            item.setCarWidth_(headIn.car_width_);
                        }
                        if(null != headIn.car_height_){
                            item.setCarHeight_(headIn.car_height_);
                        }
                        if(null != headIn.certificate_organ_){
                            item.setCertificate_organ_(headIn.certificate_organ_);
                        }
                        if(null != headIn.transport_no_){
                            item.setTransportNo_(headIn.transport_no_);
                        }
                        if(null != headIn.license_no_){
                            item.setLicenseNo_(headIn.license_no_);
                        }
                        if(null != headIn.certificate_date_){
                            item.setCertificate_date_(headIn.certificate_date_);
                        }
                        if(null != headIn.owner_){
                            item.setOwner_(headIn.owner_);
                        }
                        if(null != headIn.cartoon_no_){
                            item.setCartoon_no_(headIn.cartoon_no_);
                        }
                        // Empty fleet numbers are ignored rather than stored, so a fleet
                        // assignment cannot be cleared through this service.
                        if (!Utils.isEmpty(headIn.fleet_num_)) {
                            item.setFleetNum_(headIn.fleet_num_);
                        }
                        if (null != headIn.status_) {
                            item.setStatus_(headIn.status_);
                        }
                        if(null != headIn.load_status_){
                            item.setLoad_status_(headIn.load_status_);
                        }
                        if(null != headIn.car_color_){
                            item.setCarColor_(headIn.car_color_);
                        }
                        if(null != headIn.acquisition_status_){
                            item.setAcquisition_status_(headIn.acquisition_status_);
                        }
                        if (null != headIn.affiliated_type_) {
                            // Stores the ordinal. For example, the second AffiliatedType constant
                            // is saved as 1, and reordering that enum would change what these
                            // stored numbers mean.
                            item.setAffiliatedType_(headIn.affiliated_type_.ordinal());
                        }
                        if (null != headIn.cost_type_) {
                            item.setCost_type_(headIn.cost_type_);
                        }
                        // Both checks must pass before the index is used. For example, "0" stores
                        // the name of GPSPlatformType's first constant, while text such as "GPS"
                        // is ignored. An index at or beyond the number of constants throws
                        // ArrayIndexOutOfBoundsException inside the update.
                        if (!Utils.isEmpty(headIn.gps_platform_) && Utils.isNumeric(headIn.gps_platform_)) {
                            item.setGpsPlatform_(GPSPlatformType.values()[Integer.valueOf(headIn.gps_platform_)].name());
                        }
                        if(null != headIn.debt_obj_){
                            item.setDebt_obj_(headIn.debt_obj_);
                        }
                        // Another field where an empty string is ignored, so a remark can be
                        // replaced but not blanked.
                        if(!Utils.isEmpty(headIn.remark_)){
                            item.setRemark_(headIn.remark_);
                        }
                        if(null != headIn.mandatory_scrap_date_){
                            item.setMandatoryScrapDate_(headIn.mandatory_scrap_date_);
                        }
                        if(null != headIn.preparation_quality_){
                            item.setPreparationQuality_(headIn.preparation_quality_);
                        }
                        if(null != headIn.vehicle_fabric_){
                            item.setVehicle_fabric_(headIn.vehicle_fabric_);
                        }
                        if(null != headIn.trans_lic_years_){
                            item.setTransLicYears(headIn.trans_lic_years_);
                        }
                        // Reads through the getter, while the other fields read headIn directly;
                        // both return the same field value.
                        if(null != headIn.getCar_id_()){
                            item.setCar_id_(headIn.getCar_id_());
                        }
                        if(null != headIn.sort_){
                            item.setSort_(headIn.sort_);
                        }

                    });
            // Takes the updated record's data, still under the lock, so the result reflects the
            // values just written.
            resultSet=carInfo.dataSet();
        }

        // getPlugin returns an Optional. When no implementation is found for this handle, the sync
        // step is skipped and the method still returns success.
        Optional<Plugin_SvrPCarRegistrationBaseModify_process> plugins = PluginFactory.getPlugin(handle,
                Plugin_SvrPCarRegistrationBaseModify_process.class);
        if (plugins.isPresent()) {
            plugins.get().modify_sync(handle, headIn, bodyIn);
        }
        // Marks the result set as successful before returning it to the service framework.
        return resultSet.setOk();
    }


    /**
     * Public entry point that runs the same validation, locked update and plugin sync as process.
     * It discards the resulting DataSet, so callers only learn of failure through the thrown
     * DataException.
     */
    public void runProcess(IHandle ih, HeadInEntity in, List<EmptyEntity> ins) throws DataException {
        process(ih,in, ins);
    }

}

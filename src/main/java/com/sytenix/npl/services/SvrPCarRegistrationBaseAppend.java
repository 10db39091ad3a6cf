/*
 * Registers one new vehicle for the caller's corporation from a single head record. It first
 * passes the corp number to ourInfoList.validate. It then normalises and checks the plate, fills
 * in a default vehicle structure and car number, and rejects a plate that is already on file.
 * After that it inserts a PCarRegistrationEntity, grants resource authorization for the plate
 * through a local admin service, and hands the input to an optional plugin. Last, it drops a Redis
 * statistics key and returns the inserted row. Every early validation exits before anything is
 * written; failures after the insert throw DataValidateException.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.api.xiaoya.VehiclePlateUtil;
import com.sytenix.npl.entity.FplDeptEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.dpl.api.car.ApiPCarRegistrationBaseAppend;

@Component
public class SvrPCarRegistrationBaseAppend extends CustomEntityService<SvrPCarRegistrationBaseAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements ApiPCarRegistrationBaseAppend {

    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Input head of the service, one record per call; the Chinese column names are field labels
     * and lengths, and process copies most fields one to one onto the registration entity.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        /**
         * Defaults to true when the caller omits it; process never reads it, it only reaches a
         * plugin through headIn.
         */
        @Column(name = "是否同步标志位-默认进行同步", length = 10)
        public Boolean enableSync = true;

        /**
         * Declared not nullable and always upper-cased and trimmed before use; its trimmed length
         * must be 7 or 8 characters.
         */
        @Column(name = "车牌号", length = 20, nullable = false)
        public String car_num_;

        /**
         * Optional; when empty, process generates a car number and also writes it back here before
         * a plugin runs.
         */
        @Column(name = "车辆编号", length = 20)
        public String car_no_;

        /**
         * Stored on the entity as the enum itself, unlike the fields below that are held as
         * ordinals.
         */
        @Column(name = "使用性质", length = 11)
        PCarRegistrationEntity.CarNatureOfUse nature_of_use_;

        @Column(name = "车辆类型", length = 30)
        public String car_type_;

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

        @Column(name = "运输证号", length = 100)
        String license_no_;

        @Column(name = "运输证有效年限", length = 4)
        Integer trans_lic_years_;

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
         * Typed as an integer and copied to the entity's color code only when not null, so the
         * entity keeps its own default otherwise.
         */
        @Column(name = "行驶证正面附件暂存")
        Integer color_code_;

        /**
         * Not copied onto the registration entity by process; a plugin can still read it from
         * headIn.
         */
        @Column(name = "车牌颜色")
        String object_id_23;

        /**
         * Holds a VehicleFabric ordinal; when null, process derives it from the plate before the
         * insert.
         */
        @Column(name = "车辆结构", length = 11)
        Integer vehicle_fabric_;

        @Column(name = "车辆颜色", length = 20)
        String car_color_;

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

        public String getCar_no_() {
            return car_no_;
        }

        public void setCar_no_(String car_no_) {
            this.car_no_ = car_no_;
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

        public Integer getColor_code_() {
            return color_code_;
        }

        public void setColor_code_(Integer color_code_) {
            this.color_code_ = color_code_;
        }

        public String getObject_id_23() {
            return object_id_23;
        }

        public void setObject_id_23(String object_id_23) {
            this.object_id_23 = object_id_23;
        }

        public Integer getVehicle_fabric_() {
            return vehicle_fabric_;
        }

        public void setVehicle_fabric_(Integer vehicle_fabric_) {
            this.vehicle_fabric_ = vehicle_fabric_;
        }

        public String getCar_color_() {
            return car_color_;
        }

        public void setCar_color_(String car_color_) {
            this.car_color_ = car_color_;
        }

        public Integer getTrans_lic_years_() {
            return trans_lic_years_;
        }

        public void setTrans_lic_years_(Integer trans_lic_years_) {
            this.trans_lic_years_ = trans_lic_years_;
        }
    }

    /**
     * Extension point looked up per handle through PluginFactory; append_sync runs only after the
     * vehicle is inserted and authorized, with headIn already carrying the final car number.
     */
    public interface Plugin_SvrPCarRegistrationBaseAppend_process extends Plugin {
        void append_sync(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Runs before any input check, so a failure here stops the call before any validation or
        // write.
        ourInfoList.validate(handle.getCorpNo());

        // Trims and upper-cases the plate so the length check, the duplicate lookup and the stored
        // value all use the same form, e.g. " 闽a12345 " becomes "闽A12345".
        String carNum = Utils.trim(headIn.car_num_).toUpperCase();
        DataSet dataSet = new DataSet();
        if (null != headIn.total_mass_) {
            // The value has already been read as a Double, so this test only sees its text form,
            // e.g. 12.5 is tested as "12.5".
            if (Utils.isNotNumeric(String.valueOf(headIn.total_mass_))) {
                dataSet.setMessage(Lang.as("总质量格式错误，请填写数值"));
                // Each error result carries one row whose field_name_ names the offending input
                // field, so the caller can point at it.
                dataSet.append().setValue("field_name_","total_mass_");
                return dataSet.setError();
            }
        }
        // Length counts characters, so a Chinese province character counts as one: "闽A12345" is 7
        // and passes, while "闽A1234" is 6 and fails.
        if (carNum.length() < 7 || carNum.length() > 8) {
            dataSet.setMessage(Lang.as("车牌号长度必须是7位或8位"));
            dataSet.append().setValue("field_name_","car_num_");
            return dataSet.setError();
        }
        //验证车牌号省份简称是否有误
        if(!Utils.isEmpty(carNum)){
            if(!VehiclePlateUtil.isMacthArea1(carNum)){
                // The message quotes only the first character of the plate, the part the province
                // check rejected.
                dataSet.setMessage(String.format(Lang.as("车牌号省份简称 %s 有误，请核对车牌号并修改"), carNum.substring(0, 1)));
                dataSet.append().setValue("field_name_","car_num_");
                return dataSet.setError();
            }
        }
        if (headIn.vehicle_fabric_ == null) {
            // A plate ending in "挂" defaults to the 挂车厢 ordinal and any other plate to 货车头; since
            // ordinals are stored, reordering that enum would change what saved rows mean.
            headIn.setVehicle_fabric_(carNum.endsWith("挂") ? BaseCarInfoEntity.VehicleFabric.挂车厢.ordinal() : BaseCarInfoEntity.VehicleFabric.货车头.ordinal());
        }

        // Computed once so the inserted row and the plugin see the same number; a generated number
        // is used only when the caller left car_no_ empty.
        String carNo = Utils.isEmpty(headIn.car_no_) ? SvrPCarRegistration.getCarNo(handle) : headIn.car_no_;

        //本单位内车牌号不允许重复
        EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("car_num_", carNum));
        // Throwing here, not returning an error set, aborts before the insert, the authorization
        // call or the cache step.
        if (carInfo.isPresent()) {
            throw new DataValidateException(String.format(Lang.as("%s 已存在车牌号为 %s 的车辆"), handle.getCorpNo(), carNum));
        }
        // Runs its body only when no row matched, which at this point is always, since a match has
        // just thrown.
        carInfo.orElseInsert(item -> {
            item.setCarNo_(carNo);
            item.setCarNum_(carNum);
            item.setNatureOfUse_(headIn.nature_of_use_);
            item.setCarType_(headIn.car_type_);
            item.setPlateName_(headIn.plate_name_);
            item.setCarIdCode_(headIn.car_id_code_);
            item.setRegistrationDate_(headIn.registration_date_);
            item.setDateOfIssue_(headIn.date_of_issue_);
            item.setEngineNo_(headIn.engine_no_);
            item.setMandatoryScrapDate_(headIn.mandatory_scrap_date_);
            item.setIssuingAuthority_(headIn.issuing_authority_);
            item.setChipNo_(headIn.chip_no_);
            item.setCarEnergyType_(headIn.car_energy_type_);
            item.setApprovedLoad_(headIn.approved_load_);
            item.setCar_brand_(headIn.car_brand_);
            item.setTotalMass_(headIn.total_mass_);
            item.setPreparationQuality_(headIn.preparation_quality_);
            item.setCarLength_(headIn.car_length_);
            item.setCarWidth_(headIn.car_width_);
            item.setCarHeight_(headIn.car_height_);
            item.setCertificate_organ_(headIn.certificate_organ_);
            item.setLicenseNo_(headIn.license_no_);
            item.setCertificate_date_(headIn.certificate_date_);
            item.setOwner_(headIn.owner_);
            item.setCartoon_no_(headIn.cartoon_no_);
            item.setFleetNum_(headIn.fleet_num_);
            // New vehicles always start with these fixed states: load status empty, status in use,
            // acquisition unknown, affiliated type 挂靠 and not sent to the traffic bureau.
            item.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
            item.setVehicle_fabric_(headIn.vehicle_fabric_);
            item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
            item.setAcquisition_status_(PCarRegistrationEntity.AcquisitionStatus.未知);
            item.setAffiliatedType_(FplDeptEntity.AffiliatedType.挂靠.ordinal());
            item.setToTrafficBureau(false);
            item.setCarColor_(headIn.car_color_);
            // Only these two fields are guarded against null; every other input field is copied
            // even when null.
            if (!Objects.isNull(headIn.color_code_)) {
                item.setColorCode_(headIn.color_code_);
            }
            if (headIn.trans_lic_years_ != null) {
                item.setTransLicYears(headIn.trans_lic_years_);
            }
        });

        //车辆新增 同步车辆资源授权
        DataSet ds = new DataSet();
        // The head carries status_ 1 and the acting user's code, and each appended row names one
        // plate to authorize; here there is exactly one row.
        DataRow head = ds.head();
        head.setValue("status_", 1);
        head.setValue("user_code_", handle.getUserCode());
        ds.append().setValue("car_num_", carNum);

        // Called after the insert, so a failure here throws with the admin service's own message
        // once the vehicle row has already been written.
        ServiceSign batchSave = AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, ds);
        if (batchSave.isFail()) {
            throw new DataValidateException(batchSave.message());
        }

        //插件同步其它信息
        Optional<Plugin_SvrPCarRegistrationBaseAppend_process> plugins = PluginFactory.getPlugin(handle, Plugin_SvrPCarRegistrationBaseAppend_process.class);
        // car_no_ is set before the call so a plugin sees the generated number rather than the
        // empty input.
        if (plugins.isPresent()) {
            headIn.setCar_no_(carNo);
            plugins.get().append_sync(handle, headIn, bodyIn);
        }

        //清除车辆统计缓存，让下一次获取时重新统计并存储redis
        final String key = MemoryBuffer.buildObjectKey(SvrPCarRegistration.class, "carDataStat" + handle.getCorpNo(), 10);
        // try-with-resources gives the Jedis connection back even if del throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }

        //返回最新信息
        carInfo.get().setCorpNo_(handle.getCorpNo());
        // Uses the same dataSet as the error paths; on success it holds one row loaded from the
        // inserted entity.
        dataSet.append().current().loadFromEntity(carInfo.get());
        return dataSet.setOk();
    }

    /**
     * Lets other code run process with a ready HeadInEntity; the returned DataSet is not passed
     * back, so only thrown exceptions reach the caller, not the early returns that report errors
     * through the result.
     */
    public void runProcess(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        process(handle, headIn, bodyIn);
    }
}

/*
 * Maps one vehicle row per corp and vehicle number, with the plate, licence, dimension and fleet
 * fields set one by one through the accessors. Some types are held as enum fields (nature of use,
 * status, acquisition, cost type) and others as raw Integer ordinals (plate color, load status,
 * structure, auth type, operating type). The Integer overloads and getAffiliatedType_ convert
 * between the two by indexing values(). The insert hook stamps the creator, and buildGroupKey
 * derives a per-corp lock group name from the table constant.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import org.springframework.context.annotation.Description;

import site.obvoro.common.car.entity.BaseCarInfoEntity;

/**
 * A vehicle of a corp: its plate (car_num_, once per corp), its number (car_no_), the driving and road
 * transport licence fields, and its place in the fleet. Types and statuses are kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "car_no_" }, corpNo = true)
@Table(name = PCarRegistrationEntity.Table)
@Description("车辆登记")
public class PCarRegistrationEntity extends CustomEntity {
    // Shared by the @Table annotation and buildGroupKey, so renaming the table also changes the
    // lock group names.
    public static final String Table = "p_car_registration";

    /** The documents a vehicle keeps as attachments. */
    public static final List<PAccessorysEntity.ObjType> objTypeList = List.of(PAccessorysEntity.ObjType.行驶证,
            PAccessorysEntity.ObjType.行驶证反面, PAccessorysEntity.ObjType.道路运输证, PAccessorysEntity.ObjType.人车合影);

    // Held directly in status_ as an enum, and read and written through getStatus_ and setStatus_.
    public enum CarStatus {
        未使用, 待审核, 使用中, 已拒绝, 已停用
    }

    // The Integer overload of setNatureOfUse_ picks these by ordinal, so their order must not
    // change: 0 营运, 1 非营运, 2 货运, 3 危化品运输.
    public enum CarNatureOfUse {
        营运, 非营运, 货运, 危化品运输
    }

    public enum LoadStatus {
        空载, 运载
    }

    public enum Authtype {
        官方认证, 企业认证
    }

    // Ordinals 0 to 3; setAcquisition_status_(Integer) picks by position, so reordering would
    // change what the stored numbers mean.
    public enum AcquisitionStatus {
        全资, 贷款, 外部租赁, 未知
    }

    /** In the order of the vehicle list's tabs; 挂靠 has the ordinal of the fleets' and drivers' 挂靠. */
    public enum AffiliatedType {
        /**
         * getAffiliatedType_ turns the stored integer into one of these by position, so the order
         * 自有, 挂靠, 托管, 租赁 is the meaning of stored values 0 to 3.
         */
        自有("green"), 挂靠("orange"), 托管("royalblue"), 租赁("purple");

        /**
         * The fill color of the badge that getImage builds, fixed per constant.
         */
        private final String color;

        AffiliatedType(String color) {
            this.color = color;
        }

        /** A small badge with the type's first character, as an image source. */
        public String getImage() {
            // Builds an inline SVG: a 16 by 16 circle in the constant's color with its first
            // character centred in white; for 租赁 the circle is purple and the text is 租.
            return "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'>"
                    + "<circle cx='8' cy='8' r='8' fill='" + color + "'/><text x='8' y='12' font-size='11' fill='white' "
                    + "text-anchor='middle'>" + name().charAt(0) + "</text></svg>";
        }
    }

    // Kept as an enum in cost_type_; 未设置 comes first, at ordinal 0.
    public enum CostTypeEnum {
        未设置, 固定成本, 变动成本
    }

    // Generated surrogate key; setUid_ lets a caller set it directly instead of using the
    // generator.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Second field of the entity key after corp_no_, so there is one row per vehicle number within
    // a corp.
    @Column(name = "车辆编号", length = 20, nullable = false)
    private String car_no_;

    // Not one of the entity key fields; nothing in this class checks it for duplicates.
    @Column(name = "车牌号", length = 20, nullable = false)
    private String car_num_;

    @Column(name = "车牌颜色", length = 4)
    private Integer color_code_;

    @Column(name = "车辆颜色", length = 20)
    private String car_color_;

    // An enum field, while several neighbouring type columns below are raw Integers; it can be set
    // with either overload of setNatureOfUse_.
    @Column(name = "使用性质", length = 4)
    private CarNatureOfUse nature_of_use_;

    @Column(name = "车辆类型", length = 30)
    private String car_type_;

    @Column(name = "车辆品牌", length = 30)
    private String car_brand_;

    @Column(name = "品牌型号", length = 30)
    private String model_number_;

    @Column(name = "所有人", length = 30)
    private String plate_name_;

    @Column(name = "识别代码", length = 32)
    private String car_id_code_;

    @Column(name = "发动机号", length = 20)
    private String engine_no_;

    // The date columns declare an explicit datetime definition, unlike create_time_, which carries
    // none.
    @Column(name = "注册日期", columnDefinition = "datetime")
    private Datetime registration_date_;

    @Column(name = "发证日期", columnDefinition = "datetime")
    private Datetime date_of_issue_;

    @Column(name = "报废期止", columnDefinition = "datetime")
    private Datetime mandatory_scrap_date_;

    @Column(name = "发证机关", length = 30)
    private String issuing_authority_;

    @Column(name = "证芯编号", length = 30)
    private String chip_no_;

    @Column(name = "车辆能源类型", length = 20)
    private String car_energy_type_;

    @Column(name = "核定载重", length = 18)
    private Double approved_load_;

    @Column(name = "总质量", length = 18)
    private Double total_mass_;

    @Column(name = "装备质量", length = 18)
    private Double preparation_quality_;

    @Column(name = "车长", length = 18)
    private Double car_length_;

    @Column(name = "车宽", length = 18)
    private Double car_width_;

    @Column(name = "车高", length = 18)
    private Double car_height_;

    @Column(name = "核发机关", length = 100)
    private String certificate_organ_;

    @Column(name = "道路运输号", length = 100)
    private String transport_no_;

    @Column(name = "运输证号", length = 100)
    private String license_no_;

    @Column(name = "运输证发证日期", columnDefinition = "datetime")
    private Datetime certificate_date_;

    // Set only through setTransLicYears, whose name lacks the trailing underscore of the other
    // accessors; the class has no getter for it.
    @Column(name = "运输证有效年限", length = 4)
    private Integer trans_lic_years_;

    @Column(name = "所属人", length = 10)
    private String owner_;

    @Column(name = "闽卡通号", length = 30)
    private String cartoon_no_;

    // Its length, 28, matches that of dept_code_ in FplDeptEntity.
    @Column(name = "车队", length = 28)
    private String fleet_num_;

    // Raw Integer with no enum conversion in this class; setLoad_status_ stores whatever number is
    // passed.
    @Column(name = "装载状态", length = 4)
    private Integer load_status_;

    // Filled either with a raw number or, through setVehicleFabric, with the ordinal of
    // BaseCarInfoEntity.VehicleFabric.
    @Column(name = "车辆结构", length = 4)
    private Integer vehicle_fabric_;

    // An enum field with a getter and setter, unlike the Integer-backed operating type; it is null
    // on a new object until setStatus_ is called.
    @Column(name = "状态", length = 4)
    private CarStatus status_;

    @Column(name = "认证状态", length = 4)
    private Integer auth_type_;

    // An enum field, filled either directly or by position through the Integer overload of
    // setAcquisition_status_.
    @Column(name = "购置状态", length = 4)
    private AcquisitionStatus acquisition_status_;

    // Raw Integer ordinal of AffiliatedType: setAffiliatedType_ writes it unchecked, and
    // getAffiliatedType_ converts it only when it is read.
    @Column(name = "经营类型", length = 4)
    private Integer affiliated_type_;

    @Column(name = "成本类型", length = 4)
    private CostTypeEnum cost_type_;

    // Holds a platform name as text; GPSPlatformType.getType maps it to an ordinal, and any name
    // that matches no constant maps to 其他.
    @Column(name = "所属GPS平台", length = 20)
    private String gps_platform_;

    @Column(name = "债权对象", length = 30)
    private String debt_obj_;

    @Column(name = "排序", length = 4)
    private Integer sort_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "第三方车辆id", length = 11)
    private Integer car_id_;

    // A boxed Boolean, so it can be null as well as true or false until setToTrafficBureau is
    // called.
    @Column(name = "允许上传至交管系统")
    private Boolean to_traffic_bureau_;

    @Column(name = "车辆码", length = 30)
    private String qr_code_;

    // Together with driver_corp_no_, names the driver's user and that user's corp; each of the two
    // has its own setter.
    @Column(name = "司机用户代码", length = 30)
    private String driver_user_code_;

    @Column(name = "司机公司别", length = 10)
    private String driver_corp_no_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    // Fills the creator and creation time from the handle and the clock; there is no update hook
    // here, so later changes are not stamped.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    /** The group of the locks that serialize changes to one corp's vehicles (the plate is the key). */
    public static String buildGroupKey(IHandle handle) {
        return Table + "." + handle.getCorpNo();
    }

    public void setUid_(Integer uid) {
        this.UID_ = uid;
    }

    public void setCorpNo_(String corpNo) {
        this.corp_no_ = corpNo;
    }

    public String getCarNo_() {
        return car_no_;
    }

    public void setCarNo_(String carNo) {
        this.car_no_ = carNo;
    }

    public String getCarNum_() {
        return car_num_;
    }

    public void setCarNum_(String carNum) {
        this.car_num_ = carNum;
    }

    public void setColorCode_(Integer colorCode) {
        this.color_code_ = colorCode;
    }

    public void setCarColor_(String carColor) {
        this.car_color_ = carColor;
    }

    public void setNatureOfUse_(CarNatureOfUse natureOfUse) {
        this.nature_of_use_ = natureOfUse;
    }

    // Picks the enum by position: null stays null, 3 gives 危化品运输, and a value below 0 or above 3
    // throws ArrayIndexOutOfBoundsException.
    public void setNatureOfUse_(Integer natureOfUse) {
        this.nature_of_use_ = natureOfUse == null ? null : CarNatureOfUse.values()[natureOfUse];
    }

    public String getCarType_() {
        return car_type_;
    }

    public void setCarType_(String carType) {
        this.car_type_ = carType;
    }

    public String getCar_brand_() {
        return car_brand_;
    }

    public void setCar_brand_(String car_brand_) {
        this.car_brand_ = car_brand_;
    }

    public String getPlateName_() {
        return plate_name_;
    }

    public void setPlateName_(String plateName) {
        this.plate_name_ = plateName;
    }

    public void setCarIdCode_(String carIdCode) {
        this.car_id_code_ = carIdCode;
    }

    public String getEngineNo_() {
        return engine_no_;
    }

    public void setEngineNo_(String engineNo) {
        this.engine_no_ = engineNo;
    }

    public Datetime getRegistrationDate_() {
        return registration_date_;
    }

    public void setRegistrationDate_(Datetime registrationDate) {
        this.registration_date_ = registrationDate;
    }

    public Datetime getDateOfIssue_() {
        return date_of_issue_;
    }

    public void setDateOfIssue_(Datetime dateOfIssue) {
        this.date_of_issue_ = dateOfIssue;
    }

    public Datetime getMandatoryScrapDate_() {
        return mandatory_scrap_date_;
    }

    public void setMandatoryScrapDate_(Datetime mandatoryScrapDate) {
        this.mandatory_scrap_date_ = mandatoryScrapDate;
    }

    public String getIssuingAuthority_() {
        return issuing_authority_;
    }

    public void setIssuingAuthority_(String issuingAuthority) {
        this.issuing_authority_ = issuingAuthority;
    }

    public String getChipNo_() {
        return chip_no_;
    }

    public void setChipNo_(String chipNo) {
        this.chip_no_ = chipNo;
    }

    public String getCarEnergyType_() {
        return car_energy_type_;
    }

    public void setCarEnergyType_(String carEnergyType) {
        this.car_energy_type_ = carEnergyType;
    }

    public Double getApprovedLoad_() {
        return approved_load_;
    }

    public void setApprovedLoad_(Double approvedLoad) {
        this.approved_load_ = approvedLoad;
    }

    public Double getTotalMass_() {
        return total_mass_;
    }

    public void setTotalMass_(Double totalMass) {
        this.total_mass_ = totalMass;
    }

    public Double getPreparationQuality_() {
        return preparation_quality_;
    }

    public void setPreparationQuality_(Double preparationQuality) {
        this.preparation_quality_ = preparationQuality;
    }

    public Double getCarLength_() {
        return car_length_;
    }

    public void setCarLength_(Double carLength) {
        this.car_length_ = carLength;
    }

    public Double getCarWidth_() {
        return car_width_;
    }

    public void setCarWidth_(Double carWidth) {
        this.car_width_ = carWidth;
    }

    public Double getCarHeight_() {
        return car_height_;
    }

    public void setCarHeight_(Double carHeight) {
        this.car_height_ = carHeight;
    }

    public String getCertificate_organ_() {
        return certificate_organ_;
    }

    public void setCertificate_organ_(String certificate_organ_) {
        this.certificate_organ_ = certificate_organ_;
    }

    public void setTransportNo_(String transportNo) {
        this.transport_no_ = transportNo;
    }

    public String getLicenseNo_() {
        return license_no_;
    }

    public void setLicenseNo_(String licenseNo) {
        this.license_no_ = licenseNo;
    }

    public Datetime getCertificate_date_() {
        return certificate_date_;
    }

    public void setCertificate_date_(Datetime certificate_date_) {
        this.certificate_date_ = certificate_date_;
    }

    public void setTransLicYears(Integer transLicYears) {
        this.trans_lic_years_ = transLicYears;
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

    public String getFleetNum_() {
        return fleet_num_;
    }

    public void setFleetNum_(String fleetNum) {
        this.fleet_num_ = fleetNum;
    }

    public void setLoad_status_(Integer load_status_) {
        this.load_status_ = load_status_;
    }

    public void setVehicle_fabric_(Integer vehicle_fabric_) {
        this.vehicle_fabric_ = vehicle_fabric_;
    }

    // Stores only the ordinal, so a null argument throws NullPointerException; setVehicle_fabric_
    // is the raw-number alternative.
    public void setVehicleFabric(BaseCarInfoEntity.VehicleFabric vehicleFabric) {
        this.vehicle_fabric_ = vehicleFabric.ordinal();
    }

    public CarStatus getStatus_() {
        return status_;
    }

    public void setStatus_(CarStatus status_) {
        this.status_ = status_;
    }

    public void setAuthType_(Integer authType) {
        this.auth_type_ = authType;
    }

    public void setAcquisition_status_(AcquisitionStatus acquisition_status_) {
        this.acquisition_status_ = acquisition_status_;
    }

    // The same position lookup as setNatureOfUse_(Integer): null clears the field, 1 gives 贷款, and
    // values outside 0 to 3 throw.
    public void setAcquisition_status_(Integer acquisition_status_) {
        this.acquisition_status_ = acquisition_status_ == null ? null : AcquisitionStatus.values()[acquisition_status_];
    }

    // Converts on every read: null stays null, 1 gives 挂靠 and 3 gives 租赁, while a stored number
    // outside 0 to 3 throws ArrayIndexOutOfBoundsException here rather than when it was set.
    public AffiliatedType getAffiliatedType_() {
        return affiliated_type_ == null ? null : AffiliatedType.values()[affiliated_type_];
    }

    public void setAffiliatedType_(Integer affiliatedType) {
        this.affiliated_type_ = affiliatedType;
    }

    public void setCost_type_(CostTypeEnum cost_type_) {
        this.cost_type_ = cost_type_;
    }

    public void setGpsPlatform_(String gpsPlatform) {
        this.gps_platform_ = gpsPlatform;
    }

    public void setDebt_obj_(String debt_obj_) {
        this.debt_obj_ = debt_obj_;
    }

    public void setSort_(Integer sort_) {
        this.sort_ = sort_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public void setCar_id_(Integer car_id_) {
        this.car_id_ = car_id_;
    }

    public void setToTrafficBureau(Boolean toTrafficBureau) {
        this.to_traffic_bureau_ = toTrafficBureau;
    }

    public String getQr_code_() {
        return qr_code_;
    }

    public void setQr_code_(String qr_code_) {
        this.qr_code_ = qr_code_;
    }

    public void setDriverUserCode_(String driverUserCode) {
        this.driver_user_code_ = driverUserCode;
    }

    public void setDriverCorpNo_(String driverCorpNo) {
        this.driver_corp_no_ = driverCorpNo;
    }
}

/*
 * Holds one driver's submitted record as a flat, mutable set of fields, each mapped through
 * jakarta.persistence @Column to a column labelled in Chinese. The fields cover the ID card, the
 * qualification certificate, the driving licence, vehicle registration, the authentication and
 * work states, the bank account and an optional designated payee. Nearly every accessor reads or
 * writes its own field with no check, so no call order is needed, and the only state is the
 * instance's own fields. The exceptions are the overloaded setters that turn an integer into an
 * enum by ordinal, and getHr_code_, which wraps its value in Optional.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;

import java.util.Optional;

import org.springframework.context.annotation.Description;

import site.obvoro.common.car.entity.enums.DriverStatus;

/**
 * 司机信息表实体类拓展类
 */
@Strict(false)
@Description("司机信息表实体类拓展类")
public class DriverBaseHeadInEntity extends CustomEntity {
    // 车队名
    @Column(name = "车队名", length = 10)
    private String fleet_name_;
    //---------------------------- 身份证复印件存储 ---------------------------
    // 身份证正面
    @Column(name = "身份证正面附件暂存", length = 30)
    private String object_id_0;
    // 身份证反面
    @Column(name = "身份证反面附件暂存", length = 30)
    private String object_id_1;
    /**
     * 是否跳过归属企业校验
     */
    @Column(name = "是否跳过归属企业校验")
    private boolean skip_enterprise_validation_;
    // 公司别
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    // 第三方司机id
    @Column(name = "第三方司机id", length = 50)
    private String driver_id_;
    // 司机公司别
    @Column(name = "司机公司别", length = 10)
    private String driver_corp_no_;

    // 司机用户代码
    @Column(name = "司机用户代码", length = 30)
    private String driver_user_code_;
    // 司机编号
    @Column(name = "司机编号", length = 20)
    private String driver_no_;
    // 员工代码
    @Column(name = "员工代码", length = 10)
    private String hr_code_;
    // 手机号码
    @Column(name = "手机号码", length = 20)
    private String phone_num_;
    // 真实姓名
    @Column(name = "真实姓名", length = 30)
    private String name_;
    // 身份证号
    @Column(name = "身份证号", length = 18)
    private String identity_card_;
    // 有效期起
    @Column(name = "有效期起", columnDefinition = "datetime")
    private Datetime start_time_;
    // 有效期止
    @Column(name = "有效期止", columnDefinition = "datetime")
    private Datetime end_time_;
    // 地址
    @Column(name = "地址", length = 100)
    private String identity_address_;
    // 发证机关
    @Column(name = "发证机关", length = 30)
    private String identity_issuing_authority_;
    // 从业证号
    @Column(name = "从业证号", length = 28)
    private String business_qualification_no_;
    // 开始日期
    @Column(name = "开始日期", columnDefinition = "datetime")
    private Datetime qualification_start_date_;
    // 结束日期
    @Column(name = "结束日期", columnDefinition = "datetime")
    private Datetime qualification_end_date_;
    // 发证机关
    @Column(name = "发证机关", length = 30)
    private String qualification_issuing_authority_;
    // 驾驶证姓名
    @Column(name = "驾驶证姓名", length = 30)
    private String patente_name_;
    // 驾驶证号
    @Column(name = "驾驶证号", length = 20)
    private String patente_no_;
    // 准驾车型
    @Column(name = "准驾车型", length = 28)
    private String license_type_;
    // 有效期起
    @Column(name = "有效期起")
    private Datetime license_start_time_;
    // 有效期止
    @Column(name = "有效期止")
    private Datetime license_end_time_;
    // 初次领证
    @Column(name = "初次领证")
    private Datetime license_first_time_;
    // 发证机关
    @Column(name = "发证机关", length = 100)
    private String license_address_;
    // 档案编号
    @Column(name = "档案编号", length = 30)
    private String archives_no_;
    // 车牌号
    @Column(name = "车牌号", length = 20)
    private String plate_number_;
    // 行驶证所有人
    @Column(name = "行驶证所有人", length = 30)
    private String plate_name_;
    // 使用性质
    @Column(name = "使用性质", length = 30)
    private String registration_type_;
    // 车辆类型
    @Column(name = "车辆类型", length = 30)
    private String vehicle_type_;
    // 识别代码
    @Column(name = "识别代码", length = 40)
    private String registration_no_;
    // 注册日期
    @Column(name = "注册日期")
    private Datetime registration_start_time_;
    // 发证日期
    @Column(name = "发证日期")
    private Datetime registration_grant_time_;
    // 证芯编号
    @Column(name = "证芯编号", length = 30)
    private String chip_no_;
    // 认证状态
    @Column(name = "认证状态", length = 4)
    private DriverStatus status_;
    // 认证方式
    @Column(name = "认证方式", length = 4)
    private Integer auth_method_;
    // 工作状态
    @Column(name = "工作状态", length = 4)
    private DriverInfoEntity.WorkStatus work_status_;
    // 图片识别状态
    @Column(name = "图片识别状态(0未识别,1成功,2失败)")
    private Integer scan_type_;
    // 员工类型
    @Column(name = "员工类型", length = 4)
    private DriverTypeEnum type_;
    // 提交时间
    @Column(name = "提交时间")
    private Datetime post_time_;
    // 车队（部门）
    @Column(name = "车队（部门）", length = 28)
    private String dept_code_;
    // 是否企业提供的工作手机号
    @Column(name = "是否企业提供的工作手机号", length = 1)
    private Boolean is_work_phone_;
    // 结算车队长编号
    @Column(name = "结算车队长编号", length = 20)
    private String payee_no_;
    // 数据来源
    @Column(name = "数据来源", length = 10)
    private String source_;
    // 检测备注
    @Column(name = "检测备注", length = 200)
    private String detection_notes_;
    // 备注
    @Column(name = "备注", length = 100)
    private String remark_;
    // 认证时间
    @Column(name = "认证时间")
    private Datetime auth_time_;
    // 认证用户帐号
    @Column(name = "认证用户帐号", length = 10)
    private String auth_account_;
    // 认证类型
    @Column(name = "认证类型", length = 4)
    private Integer auth_type_;
    // 申请状态
    @Column(name = "申请状态", length = 4)
    private DriverDemandTypeEnum demand_type_;
    // 版本号
    @Column(name = "版本", length = 11)
    private Integer edition_;
    // 司机状态
    @Column(name = "司机状态", length = 11)
    private Integer driver_status_;
    // 银行卡号
    @Column(name = "银行卡号", length = 30)
    private String bank_card_;
    // 银行卡预留手机号：该卡 开卡时所填写手机号
    @Column(name = "银行卡预留手机号", length = 11)
    private String bank_phone_num_;
    // 开户行
    @Column(name = "开户行", length = 100)
    private String bank_gateways_;
    // 以下为指定收款人相关信息
    // 指定收款人姓名
    @Column(name = "指定收款人姓名", length = 10)
    private String designated_bank_name_;
    // 指定收款人身份证
    @Column(name = "指定收款人身份证", length = 18)
    private String designated_identity_card_;
    // 指定收款人身份证地址
    @Column(name = "指定收款人身份证地址", length = 100)
    private String designated_identity_address_;
    // 指定收款人身份证发证机关
    @Column(name = "指定收款人身份证发证机关", length = 30)
    private String designated_identity_issuing_authority_;
    // 指定收款人身份证有效期起
    @Column(name = "指定收款人身份证有效期起")
    private Datetime designated_identity_valid_start_;
    // 指定收款人身份证有效期止
    @Column(name = "指定收款人身份证有效期止")
    private Datetime designated_identity_valid_end_;
    // 指定收款人银行卡号
    @Column(name = "指定收款人银行卡号", length = 30)
    private String designated_bank_card_;
    // 指定收款人银行卡预留手机号：该卡 开卡时所填写手机号
    @Column(name = "指定收款人银行卡预留手机号", length = 11)
    private String designated_bank_phone_num_;
    // 指定收款人开户行
    @Column(name = "指定收款人开户行", length = 100)
    private String designated_bank_gateways_;
    // 是否启用指定收款人进行收款
    @Column(name = "是否启用指定收款人进行收款", length = 1)
    private Boolean enable_designated_;

    /**
     * Returns the stored fleet name with no trimming or default, so an instance whose fleet name
     * was never set gives null.
     */
    public String getFleet_name_() {
        return fleet_name_;
    }

    public void setFleet_name_(String fleet_name_) {
        this.fleet_name_ = fleet_name_;
    }

    /**
     * The suffix 0 and 1 pair keeps the attachment keys for the two sides of the ID card. Neither
     * setter checks the 30-character length declared on its column, so the caller must keep to
     * that limit.
     */
    public String getObject_id_0() {
        return object_id_0;
    }

    public void setObject_id_0(String object_id_0) {
        this.object_id_0 = object_id_0;
    }

    public String getObject_id_1() {
        return object_id_1;
    }

    public void setObject_id_1(String object_id_1) {
        this.object_id_1 = object_id_1;
    }

    /**
     * The field is a primitive boolean, so a new instance reports false until the setter runs. The
     * Boolean-typed flags further down can be null instead.
     */
    public boolean isSkip_enterprise_validation_() {
        return skip_enterprise_validation_;
    }

    public void setSkip_enterprise_validation_(boolean skip_enterprise_validation_) {
        this.skip_enterprise_validation_ = skip_enterprise_validation_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    /**
     * The accessor is named in camel case while the field it reads is driver_corp_no_. Code that
     * finds properties through accessor names sees driverCorpNo_, not the field name.
     */
    public String getDriverCorpNo_() {
        return driver_corp_no_;
    }

    public void setDriverCorpNo_(String driverCorpNo_) {
        driver_corp_no_ = driverCorpNo_;
    }

    public String getDetection_notes_() {
        return detection_notes_;
    }

    public void setDetection_notes_(String detection_notes_) {
        this.detection_notes_ = detection_notes_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public String getIdentity_card_() {
        return identity_card_;
    }

    public void setIdentity_card_(String identity_card_) {
        this.identity_card_ = identity_card_;
    }

    public String getIdentity_address_() {
        return identity_address_;
    }

    public void setIdentity_address_(String identity_address_) {
        this.identity_address_ = identity_address_;
    }

    /**
     * Returns whatever either setStatus_ overload stored last, or null if neither has run.
     */
    public DriverStatus getStatus_() {
        return status_;
    }

    public void setStatus_(DriverStatus status_) {
        this.status_ = status_;
    }

    public Integer getAuth_method_() {
        return auth_method_;
    }

    public void setAuth_method_(Integer auth_method_) {
        this.auth_method_ = auth_method_;
    }

    /**
     * The getter and its setters use the camel-case name WorkStatus_ while the field is
     * work_status_.
     */
    public DriverInfoEntity.WorkStatus getWorkStatus_() {
        return work_status_;
    }

    public void setWorkStatus_(DriverInfoEntity.WorkStatus workStatus_) {
        work_status_ = workStatus_;
    }

    /**
     * Turns a number into a WorkStatus by using it as an index into WorkStatus.values(). For
     * example, 0 picks the first declared constant and 1 the second. A negative value, or one
     * equal to or greater than the number of constants, throws ArrayIndexOutOfBoundsException. A
     * null Integer throws NullPointerException when it is unboxed. Reordering the enum's constants
     * changes which constant each stored number maps to. Both overloads take a reference type, so
     * a bare null literal is ambiguous and needs a cast to compile.
     */
    public void setWorkStatus_(Integer workStatus_) {
        work_status_ = DriverInfoEntity.WorkStatus.values()[workStatus_];
    }

    /**
     * Maps the value onto DriverStatus.values() by ordinal, the same way as
     * setWorkStatus_(Integer), with the same out-of-range exception. The parameter is a primitive
     * int, so a bare null literal goes to the DriverStatus overload. An Integer argument is
     * unboxed at the call site and throws if it is null.
     */
    public void setStatus_(int status_) {
        this.status_ = DriverStatus.values()[status_];
    }

    public Datetime getPost_time_() {
        return post_time_;
    }

    public void setPost_time_(Datetime post_time_) {
        this.post_time_ = post_time_;
    }

    /**
     * The accessor name is payeeNo_ while the field is payee_no_.
     */
    public String getPayeeNo_() {
        return payee_no_;
    }

    public void setPayeeNo_(String payeeNo_) {
        payee_no_ = payeeNo_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getDriver_no_() {
        return driver_no_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    /**
     * This is the only getter here that wraps its field, using Optional.ofNullable, so only a null
     * field gives an empty Optional. The setter still takes a plain String, so the getter's type
     * and the setter's type differ. Callers must unwrap the result, for example with orElse.
     */
    public Optional<String> getHr_code_() {
        return Optional.ofNullable(hr_code_);
    }

    public void setHr_code_(String hr_code_) {
        this.hr_code_ = hr_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    /**
     * Returns a Boolean wrapper that is null until set. Unboxing it directly in a condition then
     * throws NullPointerException, while Boolean.TRUE.equals(...) treats null as false.
     */
    public Boolean getIsWorkPhone_() {
        return is_work_phone_;
    }

    public void setIsWorkPhone_(Boolean is_work_phone_) {
        this.is_work_phone_ = is_work_phone_;
    }

    public String getPhone_num_() {
        return phone_num_;
    }

    public void setPhone_num_(String phone_num_) {
        this.phone_num_ = phone_num_;
    }

    /**
     * auth_type_ is a raw Integer with no enum mapping. It is null until set, and any number is
     * accepted.
     */
    public Integer getAuthType_() {
        return auth_type_;
    }

    public void setAuthType_(Integer authType_) {
        auth_type_ = authType_;
    }

    /**
     * Keeps the Datetime reference it is given. Later changes made through that same object, if
     * Datetime allows them, show up here too.
     */
    public Datetime getAuthTime_() {
        return auth_time_;
    }

    public void setAuthTime_(Datetime auth_time_) {
        this.auth_time_ = auth_time_;
    }

    public String getAuthAccount_() {
        return auth_account_;
    }

    public void setAuthAccount_(String auth_account_) {
        this.auth_account_ = auth_account_;
    }

    public String getSource_() {
        return source_;
    }

    public void setSource_(String source_) {
        this.source_ = source_;
    }

    /**
     * start_time_ and end_time_ are the ID card's validity dates. Their setters each store one
     * value and do not check that the start comes before the end.
     */
    public Datetime getStart_time_() {
        return start_time_;
    }

    public void setStart_time_(Datetime start_time_) {
        this.start_time_ = start_time_;
    }

    public Datetime getEnd_time_() {
        return end_time_;
    }

    public void setEnd_time_(Datetime end_time_) {
        this.end_time_ = end_time_;
    }

    public String getLicense_type_() {
        return license_type_;
    }

    public void setLicense_type_(String license_type_) {
        this.license_type_ = license_type_;
    }

    public String getLicense_address_() {
        return license_address_;
    }

    public void setLicense_address_(String license_address_) {
        this.license_address_ = license_address_;
    }

    /**
     * The licence validity range is stored as two independent values, with no check on their order
     * or against license_first_time_.
     */
    public Datetime getLicense_start_time_() {
        return license_start_time_;
    }

    public void setLicense_start_time_(Datetime license_start_time_) {
        this.license_start_time_ = license_start_time_;
    }

    public Datetime getLicense_end_time_() {
        return license_end_time_;
    }

    public void setLicense_end_time_(Datetime license_end_time_) {
        this.license_end_time_ = license_end_time_;
    }

    /**
     * The plate-number accessors use the camel-case name PlateNumber_, unlike the snake_case field
     * they wrap.
     */
    public String getPlateNumber_() {
        return plate_number_;
    }

    public void setPlateNumber_(String plateNumber_) {
        plate_number_ = plateNumber_;
    }

    public String getPatenteName_() {
        return patente_name_;
    }

    public void setPatenteName_(String patenteName_) {
        patente_name_ = patenteName_;
    }

    public String getPatenteNo_() {
        return patente_no_;
    }

    public void setPatenteNo_(String patenteNo_) {
        patente_no_ = patenteNo_;
    }

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    /**
     * Returns null until one of the two setType_ overloads has run.
     */
    public DriverTypeEnum getType_() {
        return type_;
    }

    /**
     * Uses the number as an index into DriverTypeEnum.values(), so 2 gives the third declared
     * constant. An index outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException, and a
     * null Integer throws NullPointerException on unboxing. This overload and the enum one both
     * take references, so setType_(null) with no cast does not compile.
     */
    public void setType_(Integer type_) {
        this.type_ = DriverTypeEnum.values()[type_];
    }

    public void setType_(DriverTypeEnum type_) {
        this.type_ = type_;
    }

    public String getArchivesNo_() {
        return archives_no_;
    }

    public void setArchivesNo_(String archivesNo_) {
        archives_no_ = archivesNo_;
    }

    public String getRegistrationType_() {
        return registration_type_;
    }

    public void setRegistrationType_(String registrationType_) {
        registration_type_ = registrationType_;
    }

    public String getVehicleType_() {
        return vehicle_type_;
    }

    public void setVehicleType_(String vehicleType_) {
        vehicle_type_ = vehicleType_;
    }

    /**
     * Stores the qualification certificate number as is, with no format check. Its start date, end
     * date and issuing authority sit in separate fields reached through the camel-case accessors
     * below.
     */
    public String getBusiness_qualification_no_() {
        return business_qualification_no_;
    }

    public void setBusiness_qualification_no_(String business_qualification_no_) {
        this.business_qualification_no_ = business_qualification_no_;
    }

    public String getRegistrationNo_() {
        return registration_no_;
    }

    public void setRegistrationNo_(String registrationNo_) {
        registration_no_ = registrationNo_;
    }

    public Datetime getRegistrationStartTime_() {
        return registration_start_time_;
    }

    public void setRegistrationStartTime_(Datetime registrationStartTime_) {
        registration_start_time_ = registrationStartTime_;
    }

    public Datetime getRegistrationGrantTime_() {
        return registration_grant_time_;
    }

    public void setRegistrationGrantTime_(Datetime registrationGrantTime_) {
        registration_grant_time_ = registrationGrantTime_;
    }

    public String getIdentityIssuingAuthority_() {
        return identity_issuing_authority_;
    }

    public void setIdentityIssuingAuthority_(String identity_issuing_authority_) {
        this.identity_issuing_authority_ = identity_issuing_authority_;
    }

    public String getQualificationIssuingAuthority_() {
        return qualification_issuing_authority_;
    }

    public void setQualificationIssuingAuthority_(String qualification_issuing_authority_) {
        this.qualification_issuing_authority_ = qualification_issuing_authority_;
    }

    /**
     * The end date is held apart from the start date. Nothing in this class compares the two or
     * checks either one against the current time.
     */
    public Datetime getQualificationEndDate_() {
        return qualification_end_date_;
    }

    public void setQualificationEndDate_(Datetime qualification_end_date_) {
        this.qualification_end_date_ = qualification_end_date_;
    }

    public Datetime getQualificationStartDate_() {
        return qualification_start_date_;
    }

    public void setQualificationStartDate_(Datetime qualification_start_date_) {
        this.qualification_start_date_ = qualification_start_date_;
    }

    public String getChipNo_() {
        return chip_no_;
    }

    public void setChipNo_(String chipNo_) {
        chip_no_ = chipNo_;
    }

    public Datetime getLicenseFirstTime_() {
        return license_first_time_;
    }

    public void setLicenseFirstTime_(Datetime licenseFirstTime_) {
        license_first_time_ = licenseFirstTime_;
    }

    public String getPlateName_() {
        return plate_name_;
    }

    public void setPlateName_(String plateName_) {
        plate_name_ = plateName_;
    }


    /**
     * The column label gives 0 as not recognised, 1 as succeeded and 2 as failed. The setter takes
     * any Integer, including null and numbers outside that set.
     */
    public Integer getScanType_() {
        return scan_type_;
    }

    public void setScanType_(Integer scanType_) {
        scan_type_ = scanType_;
    }

    /**
     * Returns the enum stored by either setDemandType_ overload, or null if neither has run.
     */
    public DriverDemandTypeEnum getDemandType_() {
        return demand_type_;
    }

    public void setDemandType_(DriverDemandTypeEnum demand_type_) {
        this.demand_type_ = demand_type_;
    }

    /**
     * Maps the value by ordinal into DriverDemandTypeEnum.values(). An index out of range throws
     * ArrayIndexOutOfBoundsException. The parameter is a primitive int, so setDemandType_(null)
     * resolves to the enum overload.
     */
    public void setDemandType_(int demand_type_) {
        this.demand_type_ = DriverDemandTypeEnum.values()[demand_type_];
    }

    /**
     * The card number is kept as a String, so leading zeros and long runs of digits stay exactly
     * as given.
     */
    public String getBank_card_() {
        return bank_card_;
    }

    public void setBank_card_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

    public String getDesignated_bank_card_() {
        return designated_bank_card_;
    }

    public void setDesignated_bank_card_(String designated_bank_card_) {
        this.designated_bank_card_ = designated_bank_card_;
    }

    public String getDesignated_bank_name_() {
        return designated_bank_name_;
    }

    public void setDesignated_bank_name_(String designated_bank_name_) {
        this.designated_bank_name_ = designated_bank_name_;
    }

    /**
     * Returns a Boolean that is null until set. The designated_* payee fields are independent of
     * this flag: nothing here fills them when it is true or clears them when it is false.
     */
    public Boolean getEnable_designated_() {
        return enable_designated_;
    }

    public void setEnable_designated_(Boolean enable_designated_) {
        this.enable_designated_ = enable_designated_;
    }

    /**
     * The column allows 11 characters. The setter does not check length or content.
     */
    public String getBank_phone_num_() {
        return bank_phone_num_;
    }

    public void setBank_phone_num_(String bank_phone_num_) {
        this.bank_phone_num_ = bank_phone_num_;
    }

    public String getBank_gateways_() {
        return bank_gateways_;
    }

    public void setBank_gateways_(String bank_gateways_) {
        this.bank_gateways_ = bank_gateways_;
    }

    public String getDesignated_identity_card_() {
        return designated_identity_card_;
    }

    public void setDesignated_identity_card_(String designated_identity_card_) {
        this.designated_identity_card_ = designated_identity_card_;
    }

    public String getDesignated_identity_address_() {
        return designated_identity_address_;
    }

    public void setDesignated_identity_address_(String designated_identity_address_) {
        this.designated_identity_address_ = designated_identity_address_;
    }

    public String getDesignated_identity_issuing_authority_() {
        return designated_identity_issuing_authority_;
    }

    public void setDesignated_identity_issuing_authority_(String designated_identity_issuing_authority_) {
        this.designated_identity_issuing_authority_ = designated_identity_issuing_authority_;
    }

    /**
     * The payee ID's validity start and end are separate Datetime fields, and no check compares
     * them.
     */
    public Datetime getDesignated_identity_valid_start_() {
        return designated_identity_valid_start_;
    }

    public void setDesignated_identity_valid_start_(Datetime designated_identity_valid_start_) {
        this.designated_identity_valid_start_ = designated_identity_valid_start_;
    }

    public Datetime getDesignated_identity_valid_end_() {
        return designated_identity_valid_end_;
    }

    public void setDesignated_identity_valid_end_(Datetime designated_identity_valid_end_) {
        this.designated_identity_valid_end_ = designated_identity_valid_end_;
    }

    /**
     * This is the phone number given when the designated payee's card was opened. It is kept in
     * its own field, apart from bank_phone_num_, and is not checked.
     */
    public String getDesignated_bank_phone_num_() {
        return designated_bank_phone_num_;
    }

    public void setDesignated_bank_phone_num_(String designated_bank_phone_num_) {
        this.designated_bank_phone_num_ = designated_bank_phone_num_;
    }

    public String getDesignated_bank_gateways_() {
        return designated_bank_gateways_;
    }

    public void setDesignated_bank_gateways_(String designated_bank_gateways_) {
        this.designated_bank_gateways_ = designated_bank_gateways_;
    }

    /**
     * The edition number is a nullable Integer. This class never increments it; whatever the
     * caller passes is stored.
     */
    public void setEdition_(Integer edition_) {
        this.edition_ = edition_;
    }

    public Integer getEdition_() {
        return edition_;
    }

    /**
     * driver_status_ is a raw Integer, separate from the DriverStatus enum held in status_. The
     * two are set on their own, and nothing here keeps them in step.
     */
    public Integer getDriver_status_() {
        return driver_status_;
    }

    public void setDriver_status_(Integer driver_status_) {
        this.driver_status_ = driver_status_;
    }

    /**
     * driver_id_ allows up to 50 characters. It is not derived from driver_no_ or
     * driver_user_code_; all three are set independently.
     */
    public String getDriver_id_() {
        return driver_id_;
    }

    public void setDriver_id_(String driver_id_) {
        this.driver_id_ = driver_id_;
    }
}

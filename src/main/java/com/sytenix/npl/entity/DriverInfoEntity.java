/*
 * Maps a corp's drivers, one row per corp and driver number. A row holds the identity card,
 * driving licence, qualification certificate, authentication and work state, fleet and settling
 * captain, and the driver's own bank account. It also holds a second, designated payee's identity
 * and account. Most columns have a plain getter and setter; some accessors are camel case
 * (getDriverCorpNo_, getPatenteNo_) though their fields are snake case. A static key builder gives
 * each corp its own lock group, and a static helper shows a far end date as 长期. The hooks stamp
 * user and time, insert running the update stamp too.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.Optional;

import org.springframework.context.annotation.Description;

import site.obvoro.common.car.entity.enums.DriverStatus;

/**
 * Drivers of a corp: identity card, driving licence, qualification certificate, bank account and
 * the payee, with the driver's user on the platform. The enums are stored by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "driver_no_" }, corpNo = true)
@Table(name = "p_driver_info")
@Description("司机信息")
public class DriverInfoEntity extends CustomEntity {

    // 未接单 is the only constant, so ordinal 0 is the only work status this enum can hold.
    public enum WorkStatus {
        未接单
    }

    // The ordinals are 0 企业认证 and 1 平台认证. auth_type_ below is kept as a plain Integer, not as this
    // enum.
    public enum Authtype {
        企业认证, 平台认证
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10)
    private String corp_no_;

    @Column(name = "司机编号", length = 20)
    private String driver_no_;

    // The driver's user on the platform. driver_corp_no_ below is a corp number of its own,
    // separate from the corp_no_ that keys the row.
    @Column(name = "司机用户代码", length = 30)
    private String driver_user_code_;

    @Column(name = "司机公司别", length = 10)
    private String driver_corp_no_;

    // A third-party driver id, up to 50 characters, longer than the internal codes.
    @Column(name = "第三方司机id", length = 50)
    private String driver_id_;

    // Employee code. Its getter is the only one in this class returning Optional, and it is empty
    // when the code is null.
    @Column(name = "员工代码", length = 10)
    private String hr_code_;

    @Column(name = "真实姓名", length = 30)
    private String name_;

    @Column(name = "手机号码", length = 20)
    private String phone_num_;

    @Column(name = "是否企业提供的工作手机号")
    private Boolean is_work_phone_;

    // Its length of 18 fits the 18-character resident identity number. The designated payee's card
    // column has the same length.
    @Column(name = "身份证号", length = 18)
    private String identity_card_;

    @Column(name = "身份证地址", length = 100)
    private String identity_address_;

    @Column(name = "身份证发证机关", length = 30)
    private String identity_issuing_authority_;

    // start_time_ and end_time_ span the identity card's validity. An end 99 or more years after
    // the start is the case getLongTerm shows as 长期.
    @Column(name = "身份证有效期起")
    private Datetime start_time_;

    @Column(name = "身份证有效期止")
    private Datetime end_time_;

    // The name as printed on the driving licence. It is kept apart from name_, so the two may
    // differ.
    @Column(name = "驾驶证姓名", length = 30)
    private String patente_name_;

    @Column(name = "驾驶证号", length = 20)
    private String patente_no_;

    @Column(name = "准驾车型", length = 28)
    private String license_type_;

    @Column(name = "驾驶证发证机关", length = 100)
    private String license_address_;

    @Column(name = "初次领证")
    private Datetime license_first_time_;

    @Column(name = "驾驶证有效期起")
    private Datetime license_start_time_;

    @Column(name = "驾驶证有效期止")
    private Datetime license_end_time_;

    @Column(name = "档案编号", length = 30)
    private String archives_no_;

    @Column(name = "从业证号", length = 28)
    private String business_qualification_no_;

    @Column(name = "从业证发证机关", length = 30)
    private String qualification_issuing_authority_;

    @Column(name = "从业证开始日期")
    private Datetime qualification_start_date_;

    @Column(name = "从业证结束日期")
    private Datetime qualification_end_date_;

    // The authentication state, typed by the DriverStatus enum. It is distinct from
    // driver_status_, a plain Integer column further down.
    @Column(name = "认证状态")
    private DriverStatus status_;

    // Kept as an Integer, not an Authtype, so its getter and setter pass raw numbers.
    @Column(name = "认证类型")
    private Integer auth_type_;

    @Column(name = "认证时间")
    private Datetime auth_time_;

    @Column(name = "认证用户帐号", length = 10)
    private String auth_account_;

    @Column(name = "工作状态")
    private WorkStatus work_status_;

    // Typed as DriverTypeEnum. It can also be set by ordinal through setType_(int).
    @Column(name = "员工类型")
    private DriverTypeEnum type_;

    // The fleet (department) code, 28 long, the same length as the captains' fleet_num_code_.
    @Column(name = "车队（部门）", length = 28)
    private String dept_code_;

    // The number of the captain who settles this driver's pay.
    @Column(name = "结算车队长编号", length = 20)
    private String payee_no_;

    @Column(name = "数据来源", length = 10)
    private String source_;

    // The plate as free text. Nothing in this class checks its form.
    @Column(name = "车牌号", length = 20)
    private String plate_number_;

    @Column(name = "图片识别状态(0未识别,1成功,2失败)")
    private Integer scan_type_;

    @Column(name = "司机状态")
    private Integer driver_status_;

    // edition_ is an ordinary column. The @Version mark is on version_ below, so edition_ takes no
    // part in that versioning.
    @Column(name = "版本")
    private Integer edition_;

    @Column(name = "检测备注", length = 200)
    private String detection_notes_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "银行卡号", length = 30)
    private String bank_card_;

    // 11 characters, the length of a mainland mobile number. The designated payee's phone column
    // has the same length.
    @Column(name = "银行卡预留手机号", length = 11)
    private String bank_phone_num_;

    @Column(name = "开户行", length = 100)
    private String bank_gateways_;

    // The switch for a designated payee. The designated_* columns after it hold that payee's name,
    // identity card and bank account, parallel to the driver's own fields.
    @Column(name = "是否启用指定收款人进行收款")
    private Boolean enable_designated_;

    @Column(name = "指定收款人姓名", length = 10)
    private String designated_bank_name_;

    @Column(name = "指定收款人身份证", length = 18)
    private String designated_identity_card_;

    @Column(name = "指定收款人身份证地址", length = 100)
    private String designated_identity_address_;

    @Column(name = "指定收款人身份证发证机关", length = 30)
    private String designated_identity_issuing_authority_;

    @Column(name = "指定收款人身份证有效期起")
    private Datetime designated_identity_valid_start_;

    @Column(name = "指定收款人身份证有效期止")
    private Datetime designated_identity_valid_end_;

    @Column(name = "指定收款人银行卡号", length = 30)
    private String designated_bank_card_;

    @Column(name = "指定收款人银行卡预留手机号", length = 11)
    private String designated_bank_phone_num_;

    @Column(name = "指定收款人开户行", length = 100)
    private String designated_bank_gateways_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Column(name = "更新人员", length = 10)
    private String update_user_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    // Marked @Version, the JPA annotation for an optimistic-lock version. setVersion_ still lets
    // code overwrite it directly.
    @Column(name = "版本号", length = 10)
    @Version
    private Integer version_;

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getDriver_no_() {
        return driver_no_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    // The accessors for driver_corp_no_ are named in camel case (DriverCorpNo_), not the field's
    // snake case. Several accessors below do the same, so search by field name can miss them.
    public String getDriverCorpNo_() {
        return driver_corp_no_;
    }

    public void setDriverCorpNo_(String driver_corp_no_) {
        this.driver_corp_no_ = driver_corp_no_;
    }

    public String getDriver_id_() {
        return driver_id_;
    }

    public void setDriver_id_(String driver_id_) {
        this.driver_id_ = driver_id_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public String getPhone_num_() {
        return phone_num_;
    }

    public void setPhone_num_(String phone_num_) {
        this.phone_num_ = phone_num_;
    }

    public Boolean getIsWorkPhone_() {
        return is_work_phone_;
    }

    public void setIsWorkPhone_(Boolean is_work_phone_) {
        this.is_work_phone_ = is_work_phone_;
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

    public String getIdentityIssuingAuthority_() {
        return identity_issuing_authority_;
    }

    public void setIdentityIssuingAuthority_(String identity_issuing_authority_) {
        this.identity_issuing_authority_ = identity_issuing_authority_;
    }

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

    public String getPatenteName_() {
        return patente_name_;
    }

    public void setPatenteName_(String patente_name_) {
        this.patente_name_ = patente_name_;
    }

    public String getPatenteNo_() {
        return patente_no_;
    }

    public void setPatenteNo_(String patente_no_) {
        this.patente_no_ = patente_no_;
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

    public Datetime getLicenseFirstTime_() {
        return license_first_time_;
    }

    public void setLicenseFirstTime_(Datetime license_first_time_) {
        this.license_first_time_ = license_first_time_;
    }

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

    public String getArchivesNo_() {
        return archives_no_;
    }

    public void setArchivesNo_(String archives_no_) {
        this.archives_no_ = archives_no_;
    }

    public String getBusiness_qualification_no_() {
        return business_qualification_no_;
    }

    public void setBusiness_qualification_no_(String business_qualification_no_) {
        this.business_qualification_no_ = business_qualification_no_;
    }

    public String getQualificationIssuingAuthority_() {
        return qualification_issuing_authority_;
    }

    public void setQualificationIssuingAuthority_(String qualification_issuing_authority_) {
        this.qualification_issuing_authority_ = qualification_issuing_authority_;
    }

    public Datetime getQualificationStartDate_() {
        return qualification_start_date_;
    }

    public void setQualificationStartDate_(Datetime qualification_start_date_) {
        this.qualification_start_date_ = qualification_start_date_;
    }

    public Datetime getQualificationEndDate_() {
        return qualification_end_date_;
    }

    public void setQualificationEndDate_(Datetime qualification_end_date_) {
        this.qualification_end_date_ = qualification_end_date_;
    }

    public DriverStatus getStatus_() {
        return status_;
    }

    public void setStatus_(DriverStatus status_) {
        this.status_ = status_;
    }

    public Integer getAuthType_() {
        return auth_type_;
    }

    public void setAuthType_(Integer auth_type_) {
        this.auth_type_ = auth_type_;
    }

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

    public WorkStatus getWorkStatus_() {
        return work_status_;
    }

    public void setWorkStatus_(WorkStatus work_status_) {
        this.work_status_ = work_status_;
    }

    public DriverTypeEnum getType_() {
        return type_;
    }

    public void setType_(DriverTypeEnum type_) {
        this.type_ = type_;
    }

    /** The type of that ordinal. */
    public void setType_(int type_) {
        // Indexes DriverTypeEnum.values(), so an int outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException. Being a primitive, the argument cannot be null.
        this.type_ = DriverTypeEnum.values()[type_];
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getPayeeNo_() {
        return payee_no_;
    }

    public void setPayeeNo_(String payee_no_) {
        this.payee_no_ = payee_no_;
    }

    public String getSource_() {
        return source_;
    }

    public void setSource_(String source_) {
        this.source_ = source_;
    }

    public String getPlateNumber_() {
        return plate_number_;
    }

    public void setPlateNumber_(String plate_number_) {
        this.plate_number_ = plate_number_;
    }

    public Integer getScanType_() {
        return scan_type_;
    }

    public void setScanType_(Integer scan_type_) {
        this.scan_type_ = scan_type_;
    }

    public Integer getDriver_status_() {
        return driver_status_;
    }

    public void setDriver_status_(Integer driver_status_) {
        this.driver_status_ = driver_status_;
    }

    public Integer getEdition_() {
        return edition_;
    }

    public void setEdition_(Integer edition_) {
        this.edition_ = edition_;
    }

    public String getDetection_notes_() {
        return detection_notes_;
    }

    public void setDetection_notes_(String detection_notes_) {
        this.detection_notes_ = detection_notes_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getBank_card_() {
        return bank_card_;
    }

    public void setBank_card_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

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

    public Boolean getEnable_designated_() {
        return enable_designated_;
    }

    public void setEnable_designated_(Boolean enable_designated_) {
        this.enable_designated_ = enable_designated_;
    }

    public String getDesignated_bank_name_() {
        return designated_bank_name_;
    }

    public void setDesignated_bank_name_(String designated_bank_name_) {
        this.designated_bank_name_ = designated_bank_name_;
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

    public String getDesignated_bank_card_() {
        return designated_bank_card_;
    }

    public void setDesignated_bank_card_(String designated_bank_card_) {
        this.designated_bank_card_ = designated_bank_card_;
    }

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

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    // A time set here is replaced by onInsertPost whenever that hook runs on insert.
    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public Optional<String> getHr_code_() {
        // Uses Optional.ofNullable, so only null gives empty. An empty string comes back present,
        // unlike the captain entity's fleet getter, which filters "" out.
        return Optional.ofNullable(hr_code_);
    }

    public void setHr_code_(String hr_code_) {
        this.hr_code_ = hr_code_;
    }

    /** The group of the lock taken while a driver of the handle's corp is changed. */
    public static String buildGroupKey(IHandle handle) {
        // For a handle of corp 214001 this gives "p_driver_info.214001", so each corp gets its own
        // lock group.
        return String.format("p_driver_info.%s", handle.getCorpNo());
    }

    /** The end date as shown: 长期 when it lies 99 years or more after the start (how a long-term card is kept). */
    public static String getLongTerm(FastDate start, FastDate end) {
        // Adds 99 years to the start and tests whether end falls before that day. From a start in
        // year Y, an end on the same day of Y+99 or later gives 长期, while an end 20 years after
        // the start gives end.toString(). A null start or end throws NullPointerException.
        if (!end.before(start.inc(Datetime.DateType.Year, 99)))
            return Lang.as("长期");
        return end.toString();
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // Stamps the creator's user and time, then runs onUpdatePost, so a new row's update fields
        // equal its creation fields instead of staying null.
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Values set earlier through setUpdate_user_ or setUpdate_time_ are replaced whenever this
        // hook runs.
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }
}

/*
 * Maps a corp's captain table, one row per corp and captain user code. Each row holds identity,
 * bank, payment and fleet fields. Three status fields are enum-typed, while captain type and
 * payment method stay plain Integers; Integer setters for register and captain status turn an
 * ordinal into a constant by indexing values(). The insert and update hooks stamp time and the
 * handle's user code, the insert hook running the update stamp too. The fleet getter folds a null
 * or empty code into Optional.empty().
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

import java.util.Optional;

import org.springframework.context.annotation.Description;

/**
 * Fleet captains (payees) of a corp: identity, bank account, payment settings and the fleet they are
 * bound to. The enums are stored by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "captain_user_code_" }, corpNo = true)
@Table(name = "p_car_captain_info")
@Description("车队长信息")
public class CarCaptainInfoEntity extends CustomEntity {

    // The ordinals are 0 普通车队长 and 1 结算型车队长.
    public enum CaptainType {
        普通车队长, 结算型车队长
    }

    /** Kept by ordinal: the captain list's status filter offers 1 (启用) and 2 (停用). */
    public enum CaptainStatus {
        /**
         * setCaptain_status_(Integer) maps 0 to 未生效, 1 to 生效 and 2 to 作废.
         */
        未生效, 生效, 作废
    }

    // The ordinals are 0 未认证 and 1 已认证. setRegister_status_(Integer) indexes these.
    public enum RegisterStatus {
        未认证, 已认证
    }

    // The ordinals are 0 个人收款 and 1 企业收款.
    public enum PaymentType {
        个人收款, 企业收款
    }

    // The ordinals are 0 电子钱包, 1 人工转账 and 2 系统转账.
    public enum PaymentMethod {
        电子钱包, 人工转账, 系统转账
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Together with corp_no_ this is the entity key. Both have setters, so a caller can fill them
    // before saving.
    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    @Column(name = "车队长姓名", length = 30)
    private String captain_name_;

    @Column(name = "联系电话", length = 20)
    private String captain_phone_;

    @Column(name = "身份证号", length = 30)
    private String identity_card_;

    @Column(name = "身份证地址", length = 100)
    private String identity_address_;

    @Column(name = "有效期起")
    private Datetime valid_start_;

    @Column(name = "有效期止")
    private Datetime valid_end_;

    @Column(name = "银行卡号", length = 30)
    private String bank_card_;

    @Column(name = "联行号", length = 30)
    private String bank_cnaps_;

    @Column(name = "所属省份", length = 30)
    private String bank_area1_;

    @Column(name = "所属城市", length = 30)
    private String bank_area2_;

    @Column(name = "银行名称", length = 50)
    private String bank_name_;

    @Column(name = "开户行", length = 100)
    private String bank_gateways_;

    @Column(name = "预留号码", length = 20)
    private String bank_phone_;

    @Column(name = "认证时间")
    private Datetime register_time_;

    @Column(name = "供应商代码", length = 10)
    private String sup_code_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "认证状态")
    private RegisterStatus register_status_;

    @Column(name = "收款类型")
    private PaymentType payment_type_;

    @Column(name = "车队长状态")
    private CaptainStatus captain_status_;

    // captain_type_ and payment_method_ are plain Integers. Unlike the enum-typed statuses above,
    // their setters accept any number.
    @Column(name = "车队长类型")
    private Integer captain_type_;

    @Column(name = "付款方式")
    private Integer payment_method_;

    // A Boolean, so besides true and false it can also be null.
    @Column(name = "开票申请否")
    private Boolean is_invoice_apply_;

    // Empty when the captain is bound to no fleet.
    @Column(name = "绑定车队", length = 28)
    private String fleet_num_code_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    @Column(name = "更新人员", length = 10)
    private String update_user_;

    // Records who created the row and when, then runs onUpdatePost. On a new row the update user
    // and time therefore name the creator instead of staying null.
    @Override
    public void onInsertPost(IHandle handle) {
        create_time_ = new Datetime();
        create_user_ = handle.getUserCode();
        onUpdatePost(handle);
    }

    // Each update overwrites update_time_ and update_user_ with a new time and the handle's user
    // code.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_time_ = new Datetime();
        update_user_ = handle.getUserCode();
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCaptain_user_code_() {
        return captain_user_code_;
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public String getCaptain_name_() {
        return captain_name_;
    }

    public void setCaptain_name_(String captain_name_) {
        this.captain_name_ = captain_name_;
    }

    public String getCaptain_phone_() {
        return captain_phone_;
    }

    public void setCaptain_phone_(String captain_phone_) {
        this.captain_phone_ = captain_phone_;
    }

    public String getIdentity_card_() {
        return identity_card_;
    }

    public void setIdentity_card_(String identity_card_) {
        this.identity_card_ = identity_card_;
    }

    public void setIdentity_address_(String identity_address_) {
        this.identity_address_ = identity_address_;
    }

    public void setValid_start_(Datetime valid_start_) {
        this.valid_start_ = valid_start_;
    }

    public void setValid_end_(Datetime valid_end_) {
        this.valid_end_ = valid_end_;
    }

    public String getBank_card_() {
        return bank_card_;
    }

    public void setBank_card_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

    public void setBank_cnaps_(String bank_cnaps_) {
        this.bank_cnaps_ = bank_cnaps_;
    }

    public String getBank_area1_() {
        return bank_area1_;
    }

    public void setBank_area1_(String bank_area1_) {
        this.bank_area1_ = bank_area1_;
    }

    public String getBank_area2_() {
        return bank_area2_;
    }

    public void setBank_area2_(String bank_area2_) {
        this.bank_area2_ = bank_area2_;
    }

    public void setBank_name_(String bank_name_) {
        this.bank_name_ = bank_name_;
    }

    public void setBank_gateways_(String bank_gateways_) {
        this.bank_gateways_ = bank_gateways_;
    }

    public void setBank_phone_(String bank_phone_) {
        this.bank_phone_ = bank_phone_;
    }

    public void setRegister_time_(Datetime register_time_) {
        this.register_time_ = register_time_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public RegisterStatus getRegister_status_() {
        return register_status_;
    }

    public void setRegister_status_(RegisterStatus register_status_) {
        this.register_status_ = register_status_;
    }

    // Indexes RegisterStatus.values(), so 1 gives 已认证. A null argument fails on unboxing with a
    // NullPointerException, and 2 or a negative number throws ArrayIndexOutOfBoundsException.
    public void setRegister_status_(Integer register_status_) {
        this.register_status_ = RegisterStatus.values()[register_status_];
    }

    public void setPayment_type_(PaymentType payment_type_) {
        this.payment_type_ = payment_type_;
    }

    public void setCaptain_status_(CaptainStatus captain_status_) {
        this.captain_status_ = captain_status_;
    }

    // The same ordinal lookup over CaptainStatus: 0 to 2 are valid, and 2 gives 作废. 3 throws
    // ArrayIndexOutOfBoundsException, and null throws a NullPointerException.
    public void setCaptain_status_(Integer captain_status_) {
        this.captain_status_ = CaptainStatus.values()[captain_status_];
    }

    public void setCaptain_type_(Integer captain_type_) {
        this.captain_type_ = captain_type_;
    }

    public void setPayment_method_(Integer payment_method_) {
        this.payment_method_ = payment_method_;
    }

    public void setIs_invoice_apply_(Boolean is_invoice_apply_) {
        this.is_invoice_apply_ = is_invoice_apply_;
    }

    /** Empty when the captain is bound to no fleet (an unbound captain keeps an empty code). */
    public Optional<String> getFleet_num_code_() {
        // A code made only of spaces is not empty, so it comes back present. Only null and "" give
        // Optional.empty().
        return Optional.ofNullable(fleet_num_code_).filter(code -> !code.isEmpty());
    }

    // Takes the raw code. Setting "" and setting null both read back as no fleet through the
    // getter.
    public void setFleet_num_code_(String fleet_num_code_) {
        this.fleet_num_code_ = fleet_num_code_;
    }
}

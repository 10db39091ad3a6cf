/*
 * Holds one captain's fields as read from a service's input head. They carry the same names,
 * column labels and types as the captain entity's, so the two can be compared or copied field by
 * field. It has no table of its own. Beside the captain's columns it adds only whether the data
 * was synced and from which corp. The two static lists name what a group check compares: fields by
 * name and documents by type. The Optional getters let callers tell an absent value from a present
 * one.
 */
package com.sytenix.npl.entity;

import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;

import com.sytenix.npl.entity.CarCaptainInfoEntity.CaptainStatus;
import com.sytenix.npl.entity.CarCaptainInfoEntity.PaymentType;
import com.sytenix.npl.entity.CarCaptainInfoEntity.RegisterStatus;
import com.sytenix.npl.entity.PAccessorysEntity.ObjType;

import jakarta.persistence.Column;

/**
 * The head of the captain services' input (SvrCarCaptainAppend, SvrCarCaptainModify): the captain's fields, and
 * whether the data is synced from another corp. Fields that the entity doesn't hold (pictures and the like) are
 * left to the callers.
 */
@Strict(false)
public class CaptainBaseHeadInEntity extends CustomEntity {

    /** The fields that the group check compares between a group corp's captain and its child corps'. */
    public static final List<String> fieldList = List.of("identity_card_", "identity_address_", "valid_start_",
            "valid_end_", "bank_card_", "bank_cnaps_", "bank_area1_", "bank_area2_", "bank_name_", "bank_gateways_",
            "bank_phone_", "captain_status_", "register_status_", "captain_type_", "payment_method_",
            "is_invoice_apply_", "payment_type_");

    /** The captain's documents that the group check looks for. */
    public static final List<ObjType> enclosureList = List.of(ObjType.身份证, ObjType.身份证反面, ObjType.银行卡);

    /**
     * The captain's code. It is not in fieldList, and neither are name, phone, authentication
     * time, supplier code, remark or fleet, so a difference in any of these never shows up in the
     * field comparison.
     */
    @Column(name = "车队长编号", length = 30)
    private String captain_user_code_;

    @Column(name = "车队长姓名", length = 30)
    private String captain_name_;

    @Column(name = "联系电话", length = 20)
    private String captain_phone_;

    @Column(name = "身份证号", length = 30)
    private String identity_card_;

    @Column(name = "身份证地址", length = 100)
    private String identity_address_;

    /**
     * These two hold the identity card's validity span as Datetime values. Both appear by name in
     * fieldList, so the compared values are the Datetime objects and not text.
     */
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

    /**
     * These are typed with CarCaptainInfoEntity's own enums, so this input and the stored captain
     * share the same constants and ordinals.
     */
    @Column(name = "认证状态")
    private RegisterStatus register_status_;

    @Column(name = "收款类型")
    private PaymentType payment_type_;

    @Column(name = "车队长状态")
    private CaptainStatus captain_status_;

    /**
     * Unlike the three enum fields above, these stay a plain Integer, Integer and Boolean. Their
     * getters wrap them in Optional, so a value missing from the input comes back as
     * Optional.empty() rather than null.
     */
    @Column(name = "车队长类型")
    private Integer captain_type_;

    @Column(name = "付款方式")
    private Integer payment_method_;

    @Column(name = "开票申请否")
    private Boolean is_invoice_apply_;

    @Column(name = "绑定车队", length = 28)
    private String fleet_num_code_;

    /**
     * Whether the input came from another corp by sync. It is read through isSync_data_, which
     * gives empty when unset, so a caller must pick its own default instead of unboxing.
     */
    @Column(name = "同步数据否")
    private Boolean sync_data_;

    /**
     * The corp the synced data came from. It is 10 long, the same as every corp column in these
     * entities.
     */
    @Column(name = "同步来源帐套", length = 10)
    private String sync_source_corp_;

    public String getCaptain_user_code_() {
        return captain_user_code_;
    }

    /**
     * This is one of five setters, for captain code, phone, identity card, bank phone and supplier
     * code. Every other field can only be read through this class.
     */
    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public String getCaptain_name_() {
        return captain_name_;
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

    public String getIdentity_address_() {
        return identity_address_;
    }

    public Datetime getValid_start_() {
        return valid_start_;
    }

    public Datetime getValid_end_() {
        return valid_end_;
    }

    public String getBank_card_() {
        return bank_card_;
    }

    public String getBank_cnaps_() {
        return bank_cnaps_;
    }

    public String getBank_area1_() {
        return bank_area1_;
    }

    public String getBank_area2_() {
        return bank_area2_;
    }

    public String getBank_name_() {
        return bank_name_;
    }

    public String getBank_gateways_() {
        return bank_gateways_;
    }

    public String getBank_phone_() {
        return bank_phone_;
    }

    public void setBank_phone_(String bank_phone_) {
        this.bank_phone_ = bank_phone_;
    }

    public Datetime getRegister_time_() {
        return register_time_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public RegisterStatus getRegister_status_() {
        return register_status_;
    }

    public PaymentType getPayment_type_() {
        return payment_type_;
    }

    public CaptainStatus getCaptain_status_() {
        return captain_status_;
    }

    /**
     * Uses Optional.ofNullable. A null column gives empty, while any number, 0 included, gives a
     * present Optional, so presence alone says nothing about which type was chosen.
     */
    public Optional<Integer> getCaptain_type_() {
        return Optional.ofNullable(captain_type_);
    }

    public Optional<Integer> getPayment_method_() {
        return Optional.ofNullable(payment_method_);
    }

    /**
     * The name reads isIs_ because the field itself starts with is_. It follows the same
     * empty-on-null rule as the two getters above.
     */
    public Optional<Boolean> isIs_invoice_apply_() {
        return Optional.ofNullable(is_invoice_apply_);
    }

    public String getFleet_num_code_() {
        return fleet_num_code_;
    }

    /**
     * Empty means the input said nothing about syncing. Optional.of(false) is a different case:
     * the input explicitly says the data is not synced.
     */
    public Optional<Boolean> isSync_data_() {
        return Optional.ofNullable(sync_data_);
    }

    public String getSync_source_corp_() {
        return sync_source_corp_;
    }

}

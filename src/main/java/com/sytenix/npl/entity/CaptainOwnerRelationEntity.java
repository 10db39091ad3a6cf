/*
 * Maps a captain's relation to an owner (货主) within a corp, one row per corp, captain user code
 * and owner user code. The row carries copies of both parties' names and phones, the relation
 * state and a shared ratio. Callers fill it through setters, and the two hooks stamp creation and
 * update times, the insert hook stamping the update time too. The state is read and written as a
 * raw Integer that holds a Status ordinal.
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

/**
 * A captain's relation with an owner (货主) of the corp; the status is kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "captain_user_code_", "owner_user_code_" }, corpNo = true)
@Table(name = "p_captain_owner_relation")
public class CaptainOwnerRelationEntity extends CustomEntity {

    // The ordinals are 0 未绑定, 1 已绑定 and 2 待绑定. Reordering these constants would change what every
    // stored status_ means.
    public enum Status {
        未绑定, 已绑定, 待绑定
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    @Column(name = "车队长姓名", length = 30)
    private String captain_name_;

    @Column(name = "车队长电话", length = 20)
    private String captain_phone_;

    @Column(name = "货主用户代码", length = 30, nullable = false)
    private String owner_user_code_;

    @Column(name = "货主名称", length = 80)
    private String owner_name_;

    @Column(name = "货主电话", length = 20)
    private String owner_phone_;

    // A plain Integer: setStatus_ accepts any number, and getStatus_ returns null for a row whose
    // state was never set.
    @Column(name = "状态", length = 11)
    private Integer status_;

    // The ratio is kept as a Double and can only be set through this class. Its range is not
    // checked here.
    @Column(name = "分成比例")
    private Double shared_ratio_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    // A new row gets both times from this hook: create_time_ directly, and update_time_ through
    // onUpdatePost.
    @Override
    public void onInsertPost(IHandle handle) {
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Each update moves only update_time_ forward. The creation time stays as it was first
        // stamped.
        update_time_ = new Datetime();
    }

    public String getCorp_no_() {
        return corp_no_;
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

    // The names and phones of captain and owner can be written but not read through this class;
    // only codes, status and remark have getters.
    public void setCaptain_name_(String captain_name_) {
        this.captain_name_ = captain_name_;
    }

    public void setCaptain_phone_(String captain_phone_) {
        this.captain_phone_ = captain_phone_;
    }

    public String getOwner_user_code_() {
        return owner_user_code_;
    }

    public void setOwner_user_code_(String owner_user_code_) {
        this.owner_user_code_ = owner_user_code_;
    }

    public void setOwner_name_(String owner_name_) {
        this.owner_name_ = owner_name_;
    }

    public void setOwner_phone_(String owner_phone_) {
        this.owner_phone_ = owner_phone_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public void setShared_ratio_(Double shared_ratio_) {
        this.shared_ratio_ = shared_ratio_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}

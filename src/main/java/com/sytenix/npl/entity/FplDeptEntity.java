package com.sytenix.npl.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Optional;

import org.springframework.context.annotation.Description;

/**
 * The logistics side of a department (dept): whether it is a fleet, its operating type, contact and
 * captain. One row per dept code of a corp.
 */
@Entity
@EntityKey(fields = { "corp_no_", "dept_code_" }, corpNo = true)
@Table(name = "fpl_dept")
@Description("部门冗余信息（车队）")
public class FplDeptEntity extends CustomEntity {

    /** Stored by ordinal: 挂靠 has the same ordinal as in the vehicles' operating type. */
    public enum AffiliatedType {
        自营, 挂靠
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String dept_code_;

    @Column(name = "车队否", nullable = false)
    private Boolean fleet_;

    // Left empty (null) for a department that is not a fleet.
    @Column(name = "经营类型", length = 4)
    private Integer affiliated_type_;

    @Column(name = "联系人", length = 20)
    private String contacts_;

    @Column(name = "手机号", length = 20)
    private String phone_num_;

    @Column(name = "车队长账号", length = 30)
    private String captain_user_code_;

    @Column(name = "车队长令牌", length = 50)
    private String captain_token_;

    public String getDeptCode_() {
        return dept_code_;
    }

    public void setDeptCode_(String deptCode_) {
        this.dept_code_ = deptCode_;
    }

    public void setFleet_(Boolean fleet_) {
        this.fleet_ = fleet_;
    }

    public void setAffiliatedType_(Integer affiliatedType_) {
        this.affiliated_type_ = affiliatedType_;
    }

    public void setContacts_(String contacts_) {
        this.contacts_ = contacts_;
    }

    public void setPhoneNum_(String phoneNum_) {
        this.phone_num_ = phoneNum_;
    }

    /** Empty when no captain is bound (a released captain leaves an empty code). */
    public Optional<String> getCaptain_user_code_() {
        return Optional.ofNullable(captain_user_code_).filter(code -> !code.isEmpty());
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public void setCaptain_token_(String captain_token_) {
        this.captain_token_ = captain_token_;
    }
}

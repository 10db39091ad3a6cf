/*
 * Maps the userinfo_open_auth row of one user within one corp. The EntityKey combines CorpNo_ and
 * UserCode_ with corpNo = true. Only the two key fields have setters, so an entity built and
 * inserted through the shown code carries all four assignment flags as false.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A user's resource-authorisation settings: where an assignment is on, the user sees only the customers,
 * cars, captains or drivers granted to him. Off unless set.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "UserCode_" }, corpNo = true)
@Table(name = "userinfo_open_auth")
public class UserInfoOpenAuthEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "用户代码", length = 10, nullable = false)
    private String UserCode_;

    // Each flag is a boxed Boolean that starts at false, so a newly built entity gives false
    // rather than null to callers that unbox the getter.
    @Column(name = "客户授权")
    private Boolean CusAssignAuth_ = false;

    @Column(name = "车辆授权")
    private Boolean CarAssignAuth_ = false;

    @Column(name = "车队长授权")
    private Boolean CaptainAssignAuth_ = false;

    @Column(name = "司机授权")
    private Boolean DriverAssignAuth_ = false;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setUserCode_(String userCode_) {
        UserCode_ = userCode_;
    }

    public Boolean getCusAssignAuth_() {
        return CusAssignAuth_;
    }

    public Boolean getCarAssignAuth_() {
        return CarAssignAuth_;
    }

    public Boolean getCaptainAssignAuth_() {
        return CaptainAssignAuth_;
    }

    public Boolean getDriverAssignAuth_() {
        return DriverAssignAuth_;
    }
}

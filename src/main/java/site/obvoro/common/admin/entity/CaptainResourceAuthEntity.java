/*
 * One row per corp, user and captain, recording whether the user holds that captain. The entity
 * has setters only for user, captain and status. The insert and update hooks fill the creator and
 * updater fields, so callers never set them.
 */
package site.obvoro.common.admin.entity;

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
 * A captain granted to a user of the corp (resource authorisation); the status is kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "user_code_", "captain_user_code_" }, corpNo = true)
@Table(name = "p_captain_resource_auth")
public class CaptainResourceAuthEntity extends CustomEntity {

    // status_ stores the ordinal, so 未授权 is 0 and 已授权 is 1. Reordering the constants would change
    // the meaning of rows already stored.
    public enum CaptainResourceStatus {
        未授权, 已授权
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "用户代码", length = 10, nullable = false)
    private String user_code_;

    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    // This is an Integer, not the enum. Callers pass, for example,
    // CaptainResourceStatus.已授权.ordinal(), which is 1.
    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_date_;

    @Column(name = "更新人员", length = 10)
    private String update_user_;

    @Column(name = "更新时间")
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Setting the creator first and then calling onUpdatePost gives a new row update fields
        // that match its creation.
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Every save overwrites the updater with the handle's user and the current time.
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }
}

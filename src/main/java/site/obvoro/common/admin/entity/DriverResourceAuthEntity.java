/*
 * One row per corp, user and driver, recording whether the user is granted that driver. The row
 * keeps the driver's identity card alongside the driver number. Both hooks stamp the updater
 * fields, and insert also stamps the creator. Setters cover user, driver, identity card and status
 * only.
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

import org.springframework.context.annotation.Description;

/**
 * The drivers (driver_no_) of a corp that a user may see when driver authorisation is on. The status
 * is stored by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "user_code_", "driver_no_" }, corpNo = true)
@Table(name = "driver_resource_auth")
@Description("司机资源授权")
public class DriverResourceAuthEntity extends CustomEntity {

    // Stored by ordinal, so 未授权 is 0 and 已授权 is 1. Adding a constant anywhere but the end would
    // change stored meanings.
    public enum DriverResourceStatus {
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

    @Column(name = "司机编号", length = 20, nullable = false)
    private String driver_no_;

    // The identity card is not part of the key, so two rows for the same driver may carry
    // different card numbers. The 18-character length fits the temporary LS numbers too.
    @Column(name = "身份证号", length = 18)
    private String identity_card_;

    // Unlike the car entity's status, this column is nullable, so a row may be inserted without a
    // status.
    @Column(name = "授权状态")
    private DriverResourceStatus status_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_date_;

    @Column(name = "更新人员", length = 10)
    private String update_user_;

    @Column(name = "更新时间")
    private Datetime update_date_;

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    public void setIdentity_card_(String identity_card_) {
        this.identity_card_ = identity_card_;
    }

    public void setStatus_(DriverResourceStatus status_) {
        this.status_ = status_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // The creator is set only here. onUpdatePost then gives the new row matching update
        // fields.
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Every save overwrites the updater and the update time with the handle's user and the
        // current time.
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }
}

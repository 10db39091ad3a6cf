/*
 * One row per corp, user and plate. Unlike the captain and driver authorisation entities, it has
 * no creator or updater fields and no save hooks. status_ is typed as the enum itself rather than
 * as an Integer.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * The vehicles (by plate) that a user of a corp may work with when car assignment is on.
 */
@Entity
@EntityKey(fields = { "corp_no_", "user_code_", "car_num_" }, corpNo = true)
@Table(name = "car_resource_auth")
@Description("车辆资源授权")
public class CarResourceAuthEntity extends CustomEntity {

    /** Kept by ordinal: 已授权 is 1. */
    public enum CarResourceStatus {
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

    // Together with corp and user, the plate forms the key, so a user has at most one row per
    // vehicle.
    @Column(name = "车牌号", length = 20, nullable = false)
    private String car_num_;

    // This column is declared not null, so setStatus_ must be called before the row is inserted.
    @Column(name = "授权状态", length = 4, nullable = false)
    private CarResourceStatus status_;

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public void setCar_num_(String car_num_) {
        this.car_num_ = car_num_;
    }

    public void setStatus_(CarResourceStatus status_) {
        this.status_ = status_;
    }
}

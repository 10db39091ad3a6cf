/*
 * Maps the current binding between a captain and a driver, one row per corp, captain code and
 * driver user code. Its two hooks stamp the row's creation and update times.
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
 * A driver bound to a captain; the binding status (BindingStatus) and type are kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "captain_user_code_", "driver_user_code_" }, corpNo = true)
@Table(name = "p_captain_driver_binding")
public class CaptainDriverBindingEntity extends CustomEntity {

    // binding_type_ keeps these by ordinal: 0 for 普通型绑定, 1 for 结算型绑定.
    public enum BindingType {
        普通型绑定, 结算型绑定
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    @Column(name = "司机编号", length = 30)
    private String driver_no_;

    @Column(name = "司机用户代码", length = 30, nullable = false)
    private String driver_user_code_;

    @Column(name = "绑定状态", length = 11)
    private Integer binding_status_;

    @Column(name = "绑定类型", length = 11)
    private Integer binding_type_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    // Sets the creation time first, then calls onUpdatePost. That way a new row's update time is
    // filled as well instead of left null.
    @Override
    public void onInsertPost(IHandle handle) {
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Refreshes only update_time_. create_time_ keeps the value it got on insert.
        update_time_ = new Datetime();
    }
}

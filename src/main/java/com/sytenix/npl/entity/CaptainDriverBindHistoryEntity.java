/*
 * Maps a log of captain–driver binding changes. It is keyed by corp and a generated UID, so one
 * captain and driver pair can have many rows. Each row records the operation, the status it set,
 * who made it and when.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Each binding or unbinding of a driver and a captain: who did it (OperateType, by ordinal) and the binding
 * status it set (BindingStatus, by ordinal).
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "p_captain_driver_bind_history")
public class CaptainDriverBindHistoryEntity extends CustomEntity {

    // 客服手动操作 is the only constant, so ordinal 0 is the only operation this enum can map.
    public enum OperateType {
        客服手动操作
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    @Column(name = "司机用户代码", length = 30, nullable = false)
    private String driver_user_code_;

    @Column(name = "司机编号", length = 30)
    private String driver_no_;

    @Column(name = "操作类型")
    private OperateType operate_type_;

    // Typed as the enum itself: ordinal 0 (未绑定) records an unbinding, and 1 (已绑定) a binding.
    @Column(name = "绑定状态")
    private BindingStatus binding_status_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;
}

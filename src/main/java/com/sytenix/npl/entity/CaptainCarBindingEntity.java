/*
 * Maps the table linking a captain to a car within a corp. Its entity key is corp, captain code
 * and car code. It also keeps the plate, the binding state and the row's creation time.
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
 * A car bound to a captain; the binding status (BindingStatus) is kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "captain_user_code_", "car_no_" }, corpNo = true)
@Table(name = "p_captain_car_binding")
public class CaptainCarBindingEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长编号", length = 30, nullable = false)
    private String captain_user_code_;

    @Column(name = "车辆编号", length = 30, nullable = false)
    private String car_no_;

    @Column(name = "车牌号", length = 20)
    private String car_num_;

    // Holds the BindingStatus ordinal: 0 for 未绑定, 1 for 已绑定. It is a plain Integer, so any other
    // number or null is not rejected here.
    @Column(name = "绑定状态", length = 11)
    private Integer binding_status_;

    @Column(name = "创建时间")
    private Datetime create_time_;
}

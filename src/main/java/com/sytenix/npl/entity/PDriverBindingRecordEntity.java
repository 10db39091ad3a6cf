/*
 * Maps one row of p_driver_binding_record, a driver bound to a car, keyed within its corp by
 * corp_no_ and the generated UID_. Callers fill a record through the setters, and the driver's
 * user code is the only field with a getter.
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
 * A driver bound to a car, and the record of it: the binding status (BindingStatus, by ordinal) and whether it is
 * the car's current binding.
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "p_driver_binding_record")
public class PDriverBindingRecordEntity extends CustomEntity {
    // Generated key. Together with corp_no_ it forms the EntityKey, so a record is addressed
    // within one corp.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车辆编号", length = 20, nullable = false)
    private String car_no_;

    @Column(name = "司机编号", length = 20)
    private String driver_no_;

    @Column(name = "司机用户代码", length = 30)
    private String driver_user_code_;

    // Because the status is kept by the enum's ordinal, reordering the BindingStatus constants
    // would change the meaning of rows already stored.
    @Column(name = "绑定状态", length = 11)
    private BindingStatus binding_status_;

    // A Boolean rather than a boolean, so a record whose flag was never set holds null, not false.
    @Column(name = "当前绑定")
    private Boolean current_binding_;

    @Column(name = "绑定日期")
    private Datetime binding_date_;

    @Column(name = "解绑日期")
    private Datetime unbinding_date_;

    @Column(name = "备注", length = 100)
    private String remark_;

    public void setCorpNo_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setCarNo_(String car_no_) {
        this.car_no_ = car_no_;
    }

    public void setDriverNo_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    public String getDriverUserCode_() {
        return driver_user_code_;
    }

    public void setDriverUserCode_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    public void setBindingStatus_(BindingStatus binding_status_) {
        this.binding_status_ = binding_status_;
    }

    public void setCurrent_binding_(Boolean current_binding_) {
        this.current_binding_ = current_binding_;
    }

    public void setBindingDate_(Datetime binding_date_) {
        this.binding_date_ = binding_date_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}

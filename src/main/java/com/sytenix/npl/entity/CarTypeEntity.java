/*
 * Maps a corp's list of car types, one row per corp and type code. Each row has a display name and
 * an enabled flag, but only code and name can be read through this class.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * The car types of a corp (vehicles keep the code in car_type_). Codes are numbered from 1001.
 */
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "p_car_type")
@Description("车辆类型")
public class CarTypeEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // At most 10 characters.
    @Column(name = "类型代码", length = 10, nullable = false)
    private String code_;

    @Column(name = "类型名称", length = 30, nullable = false)
    private String name_;

    // A Boolean, so a type may be enabled, disabled or left unset (null).
    @Column(name = "启用否")
    private Boolean enable_;

    public String getCode_() {
        return code_;
    }

    public String getName_() {
        return name_;
    }
}

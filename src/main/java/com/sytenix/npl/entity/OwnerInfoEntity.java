/*
 * Maps each owner to one row per corp and owner user code, linking that user to a customer code.
 * The class exposes only the name and phone for reading and declares no setters.
 */
package com.sytenix.npl.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An owner (货主) of the corp: a user who works for a customer (cus_code_ of cusinfo).
 */
@Entity
@EntityKey(fields = { "corp_no_", "owner_user_code_" }, corpNo = true)
@Table(name = "p_owner_info")
public class OwnerInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "货主用户代码", length = 30, nullable = false)
    private String owner_user_code_;

    @Column(name = "货主名称", length = 80)
    private String owner_name_;

    @Column(name = "货主电话", length = 20)
    private String owner_phone_;

    // The customer code the owner works for; it may be null, since the column is nullable.
    @Column(name = "客户代码", length = 30)
    private String cus_code_;

    public String getOwner_name_() {
        return owner_name_;
    }

    public String getOwner_phone_() {
        return owner_phone_;
    }
}

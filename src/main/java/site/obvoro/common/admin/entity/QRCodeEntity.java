/*
 * Maps one row of the qr_code table. Records are found by code_, which is the EntityKey, rather
 * than by the generated UID_. The only getter is for the code, and setters exist for the corp,
 * name, data, class path and expiry, so the shown code writes those fields but never reads them.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A QR code of the CSP server: its code, what it opens (the page class and its data) and until when.
 */
@Entity
@EntityKey(fields = { "code_" })
@Table(name = "qr_code")
public class QRCodeEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Required and at most 30 characters. It is the EntityKey, so it must identify the record
    // without the corp.
    @Column(name = "二维码", length = 30, nullable = false)
    private String code_;

    @Column(name = "名称", length = 50)
    private String name_;

    // Capped at 500 characters, so whatever data the code opens must fit in that length.
    @Column(name = "数据", length = 500)
    private String data_;

    @Column(name = "类路径", length = 100)
    private String class_;

    @Column(name = "过期时间")
    private Datetime expiration_time_;

    public String getCode_() {
        return code_;
    }

    public void setCorpNo_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setData_(String data_) {
        this.data_ = data_;
    }

    public void setClass_(String class_) {
        this.class_ = class_;
    }

    public void setExpirationTime_(Datetime expiration_time_) {
        this.expiration_time_ = expiration_time_;
    }
}

/*
 * Holds one row per import document, identified by corp and document number. The caller sets the
 * number, file name, import type, row count and amounts through the setters before saving, and the
 * insert hook fills in who created the row and when. No update hook is overridden, so later saves
 * leave the creator fields as they were.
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
 * The record of an Excel import (单别 IM): the file, how many rows and what was imported.
 */
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "p_import_log")
public class ImportLogEntity extends CustomEntity {

    public enum ImportType {
        司机, 车辆
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "文件名称", length = 100)
    private String file_name_;

    // Typed as the enum itself, unlike the integer ordinal columns kept by the other entities.
    @Column(name = "导入类型")
    private ImportType import_type_;

    // Row count of the import; stays null when setImportTotal_ is never called.
    @Column(name = "导入笔数", length = 11)
    private Integer import_total_;

    @Column(name = "金额")
    private Double amount_;

    @Column(name = "发票金额")
    private Double invoice_amount_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    // Takes the creator from the handle's user code and the time from a new Datetime, the current
    // moment, so callers need not set either.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    public void setTbNo_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public void setFileName_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public void setImportType_(ImportType import_type_) {
        this.import_type_ = import_type_;
    }

    public void setImportTotal_(Integer import_total_) {
        this.import_total_ = import_total_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public void setInvoiceAmount_(Double invoice_amount_) {
        this.invoice_amount_ = invoice_amount_;
    }
}

/*
 * Maps one row of p_trailer_binding_record, a log entry for one head-trailer binding or unbinding,
 * keyed within its corp by corp_no_ and UID_. The service fills the head and trailer numbers and
 * plates, the action, the source and the remark through the setters. The insert hook onInsertPost
 * stamps who made the entry and when.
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
 * The history of a truck head's trailers: each binding and unbinding of a trailer to a head, where it was made.
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "p_trailer_binding_record")
public class TrailerBindingRecordEntity extends CustomEntity {

    // SvrCarHeadBodyBinding writes 绑定 when a binding is made current and 解绑 when one stops being
    // current.
    public enum TrailerAction {
        绑定, 解绑
    }

    // The value is read from the request's source_ field by the binding service.
    public enum TrailerSource {
        车辆资料维护
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车头编号", length = 20)
    private String car_no_;

    // Both the internal number and the plate are kept for each side. searchRecord matches one
    // plate against car_num_ or trailer_num_.
    @Column(name = "车头车牌", length = 20)
    private String car_num_;

    @Column(name = "挂车编号", length = 20)
    private String trailer_no_;

    @Column(name = "挂车车牌", length = 20)
    private String trailer_num_;

    @Column(name = "操作")
    private TrailerAction action_;

    @Column(name = "来源")
    private TrailerSource source_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // The creator and creation time come from the handle and the clock here, so callers never
        // set these two columns.
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    public void setCarNo_(String car_no_) {
        this.car_no_ = car_no_;
    }

    public void setCarNum_(String car_num_) {
        this.car_num_ = car_num_;
    }

    public void setTrailerNo_(String trailer_no_) {
        this.trailer_no_ = trailer_no_;
    }

    public void setTrailerNum_(String trailer_num_) {
        this.trailer_num_ = trailer_num_;
    }

    public void setAction_(TrailerAction action_) {
        this.action_ = action_;
    }

    public void setSource_(TrailerSource source_) {
        this.source_ = source_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}

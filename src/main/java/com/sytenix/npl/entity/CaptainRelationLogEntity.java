/*
 * Maps a log row of a captain–owner bind or unbind. It is keyed by corp and a generated UID, so
 * each event gets its own row. Its setters return the entity, so a row can be built in one chained
 * expression, and the insert hook records who made it and when.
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
 * A record of a captain and an owner being bound or unbound (RelationOperateEnum, by ordinal).
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "p_captain_relation_log")
public class CaptainRelationLogEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长编号", length = 30)
    private String captain_user_code_;

    @Column(name = "货主用户代码", length = 30)
    private String owner_user_code_;

    // Stored as a plain Integer. setOperate_ takes the number, not an enum, so the caller must
    // pass the ordinal.
    @Column(name = "操作", length = 11)
    private Integer operate_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        // Takes the user code from the handle, so the row records the user of the inserting
        // request. This class has no update hook, so nothing here changes these two fields after
        // insert.
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    // A chain such as new
    // CaptainRelationLogEntity().setCorp_no_(corp).setOperate_(op).setRemark_(text) returns the
    // same object, filled in.
    public CaptainRelationLogEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public CaptainRelationLogEntity setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
        return this;
    }

    public CaptainRelationLogEntity setOwner_user_code_(String owner_user_code_) {
        this.owner_user_code_ = owner_user_code_;
        return this;
    }

    public CaptainRelationLogEntity setOperate_(Integer operate_) {
        this.operate_ = operate_;
        return this;
    }

    public CaptainRelationLogEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }
}

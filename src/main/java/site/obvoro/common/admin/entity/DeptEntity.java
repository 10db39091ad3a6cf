/*
 * A corp's departments, keyed by corp and code. The insert hook fills the creator and creation
 * time only when they are missing. Both hooks stamp the updater, the update time and a fresh
 * update key on every save. Getters exist only for code and name. The setters cover the editable
 * fields but not the audit fields.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * Departments (fleets are departments with an fpl_dept row). Codes grow by four characters a level:
 * top-level codes have 8 characters, their children 12, and so on.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "dept")
@Description("部门资料")
public class DeptEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // At 28 characters, with an 8-character top level and 4 more per level, codes of 8, 12, 16,
    // 20, 24 and 28 characters fit, which is six levels.
    @Column(name = "部门代码", length = 28, nullable = false)
    private String Code_;

    @Column(name = "部门名称", length = 30, nullable = false)
    private String Name_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // Disable_ and Depute_ are both declared not null, so set them before inserting a new
    // department.
    @Column(name = "停用否", nullable = false)
    private Boolean Disable_;

    @Column(name = "外发否", nullable = false)
    private Boolean Depute_;

    // Amount_ and EfficiencyCoefficient_ may stay null; no hook here gives them a default.
    @Column(name = "金额")
    private Double Amount_;

    @Column(name = "效率系数")
    private Double EfficiencyCoefficient_;

    @Column(name = "责任人", length = 10)
    private String Assignee_;

    @Column(name = "制程", length = 10)
    private String ProcCode_;

    @Column(name = "建档人员", length = 10)
    private String AppUser_;

    @Column(name = "建档时间")
    private Datetime AppDate_;

    @Column(name = "更新人员", length = 10)
    private String UpdateUser_;

    @Column(name = "更新时间")
    private Datetime UpdateDate_;

    // onUpdatePost replaces this with a new GUID on every insert and update. A changed key
    // therefore shows that the row has been saved again since it was last read.
    @Column(name = "更新标识", length = 38)
    private String UpdateKey_;

    // The creator and the time are kept where the caller already set them.
    @Override
    public void onInsertPost(IHandle handle) {
        // Utils.isEmpty treats both null and an empty string as empty, so a blank creator is
        // replaced as well.
        if (Utils.isEmpty(AppUser_))
            AppUser_ = handle.getUserCode();
        if (AppDate_ == null)
            AppDate_ = new Datetime();
        // Calling onUpdatePost here means a new row gets its updater, update time and first update
        // key at insert.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on every update, overwriting the updater regardless of what the caller set.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
        UpdateKey_ = Utils.newGuid();
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    // Unlike the other authorisation entities, this one lets the caller set the corp. The key
    // lists CorpNo_ as its corp field.
    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setDisable_(Boolean disable_) {
        Disable_ = disable_;
    }

    public void setDepute_(Boolean depute_) {
        Depute_ = depute_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public void setEfficiencyCoefficient_(Double efficiencyCoefficient_) {
        EfficiencyCoefficient_ = efficiencyCoefficient_;
    }

    public void setAssignee_(String assignee_) {
        Assignee_ = assignee_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }
}

/*
 * Maps one employee row of p_hr to fields, each tied to its column by @Column. CorpNo_ and Code_
 * form the EntityKey, so an employee is identified by corp and employee code rather than by the
 * generated UID_. The two nested enums give names to stored numbers. For IDNumber_ through Remark_
 * only setters exist, so those fields are written through this class but not read back through it.
 */
package site.obvoro.common.person.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Employees of a corp (员工档案); the work status and the contract type are kept by ordinal.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "p_hr")
public class PhrEntity extends CustomEntity {

    // Ordinals follow declaration order: 在职 is 0 and 离职 is 1, so reordering or inserting constants
    // changes what stored numbers mean.
    public enum WorkStatusEnum {
        在职, 离职
    }

    // Its single constant has ordinal 0; new constants belong after it for the same reason.
    public enum ContractTypeEnum {
        劳务派遣合同
    }

    // Generated key with no accessor; it is the @Id but not part of the EntityKey.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "工号", length = 10, nullable = false)
    private String Code_;

    @Column(name = "姓名", length = 30)
    private String Name_;

    @Column(name = "部门", length = 28)
    private String DeptCode_;

    @Column(name = "岗位", length = 10)
    private String Position_;

    @Column(name = "手机号", length = 20)
    private String Mobile_;

    @Column(name = "身份证号", length = 18)
    private String IDNumber_;

    @Column(name = "身份证地址", length = 100)
    private String IDAddress_;

    @Column(name = "合同类型")
    private ContractTypeEnum ContractType_;

    // An Integer rather than WorkStatusEnum, so a caller passes the ordinal, e.g. 1 for 离职.
    @Column(name = "在职状态")
    private Integer WorkStatus_;

    @Column(name = "入职日期")
    private Datetime EntryDate_;

    @Column(name = "离职日期")
    private Datetime QuitDate_;

    // A Boolean wrapper, so it can be null as well as true or false.
    @Column(name = "高管")
    private Boolean SeniorManage_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getPosition_() {
        return Position_;
    }

    public void setPosition_(String position_) {
        Position_ = position_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public void setIDNumber_(String iDNumber_) {
        IDNumber_ = iDNumber_;
    }

    public void setIDAddress_(String iDAddress_) {
        IDAddress_ = iDAddress_;
    }

    public void setContractType_(ContractTypeEnum contractType_) {
        ContractType_ = contractType_;
    }

    public void setWorkStatus_(Integer workStatus_) {
        WorkStatus_ = workStatus_;
    }

    public void setEntryDate_(Datetime entryDate_) {
        EntryDate_ = entryDate_;
    }

    public void setQuitDate_(Datetime quitDate_) {
        QuitDate_ = quitDate_;
    }

    public void setSeniorManage_(Boolean seniorManage_) {
        SeniorManage_ = seniorManage_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}

/*
 * Maps a customer row of the table cusinfo, found by corp and customer code. Beside the short-name
 * getter the class offers only setters, so callers fill a new customer field by field before it is
 * saved.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A customer of the corp.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "cusinfo")
public class CusInfoEntity extends CustomEntity {
    // Generated row id; lookups go by CorpNo_ and Code_, the EntityKey fields.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Non-null second key field beside CorpNo_; up to 30 characters.
    @Column(name = "客户代码", length = 30, nullable = false)
    private String Code_;

    @Column(name = "客户简称", length = 80)
    private String ShortName_;

    @Column(name = "客户全称", length = 80)
    private String Name_;

    @Column(name = "客户类别", length = 28)
    private String ObjType_;

    @Column(name = "拼音码", length = 80)
    private String PYCode_;

    @Column(name = "联系人", length = 30)
    private String Contact_;

    @Column(name = "地址", length = 255)
    private String Address_;

    @Column(name = "电话", length = 30)
    private String Tel1_;

    @Column(name = "手机", length = 20)
    private String Mobile_;

    @Column(name = "业务员", length = 10)
    private String SalesCode_;

    @Column(name = "币别", length = 10)
    private String Currency_;

    // A Double, so null means no opening amount was given, which differs from 0.
    @Column(name = "期初金额")
    private Double InitAmount_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // Boxed Boolean, so it can be null besides true and false.
    @Column(name = "生效")
    private Boolean Final_;

    @Column(name = "授权方式", length = 11)
    private Integer Accredit_;

    public String getShortName_() {
        return ShortName_;
    }

    // CorpNo_ and Code_ are non-null key columns, so both setters must be called before the
    // customer is saved.
    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setShortName_(String shortName_) {
        ShortName_ = shortName_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setObjType_(String objType_) {
        ObjType_ = objType_;
    }

    public void setPYCode_(String pYCode_) {
        PYCode_ = pYCode_;
    }

    public void setContact_(String contact_) {
        Contact_ = contact_;
    }

    public void setAddress_(String address_) {
        Address_ = address_;
    }

    public void setTel1_(String tel1_) {
        Tel1_ = tel1_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public void setCurrency_(String currency_) {
        Currency_ = currency_;
    }

    // Takes a boxed value; passing null clears the amount rather than setting it to zero.
    public void setInitAmount_(Double initAmount_) {
        InitAmount_ = initAmount_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    // Stored as a plain integer of up to 11 digits; the class puts no range on it.
    public void setAccredit_(Integer accredit_) {
        Accredit_ = accredit_;
    }
}

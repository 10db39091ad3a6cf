/*
 * Maps one supplier row of supinfo, keyed by CorpNo_ plus Code_, holding names, contact, bank
 * account, currency, opening amount, buyer and several flags. It is filled through setters:
 * getShortName_ is its one getter, and every field except UID_ has a setter. TAppSupInfo reads the
 * same table with plain queries, not through this class.
 */
package site.obvoro.common.scm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A supplier of the corp; a settling captain is kept as a supplier too. The type is kept by ordinal.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "supinfo")
public class SupInfoEntity extends CustomEntity {

    // Ordinals follow declaration order, 企业供应商 0 and 个体户供应商 1; SupType_ holds that number, so the
    // constants must not be reordered.
    public enum SupType {
        企业供应商, 个体户供应商
    }

    // Generated @Id with no accessor; the EntityKey is CorpNo_ plus Code_, not this field.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Up to 30 characters, longer than the 10 allowed for the PhrEntity and PhrPositionEntity
    // codes.
    @Column(name = "供应商代码", length = 30, nullable = false)
    private String Code_;

    // ShortName_ and Name_ share length 80. TAppSupInfo.getSupAsShortName looks suppliers up by
    // ShortName_, which is not part of the key, so that lookup can answer several rows.
    @Column(name = "供应商简称", length = 80)
    private String ShortName_;

    @Column(name = "供应商全称", length = 80)
    private String Name_;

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

    @Column(name = "开户银行", length = 100)
    private String SupAccountBank_;

    @Column(name = "银行帐号", length = 30)
    private String SupAccountNo_;

    @Column(name = "币别", length = 10)
    private String Currency_;

    // A Double wrapper, so it can be null as well as zero.
    @Column(name = "期初金额")
    private Double InitAmount_;

    @Column(name = "采购员", length = 10)
    private String SalesCode_;

    @Column(name = "备注", length = 255)
    private String Remark_;

    // This and the other Boolean flags below are wrappers, so each can be null besides true and
    // false.
    @Column(name = "平台供应商")
    private Boolean InVine_;

    @Column(name = "委外供应商")
    private Boolean Depute_;

    @Column(name = "供应商类别", length = 28)
    private String ObjType_;

    // An Integer code with no enum in this class, unlike SupType_.
    @Column(name = "付款方式")
    private Integer PayType_;

    @Column(name = "允许建料号")
    private Boolean AllowCreatePart_;

    @Column(name = "停用")
    private Boolean Disable_;

    @Column(name = "取最后进价")
    private Boolean GetLastUP_;

    @Column(name = "供应商类型")
    private Integer SupType_;

    @Column(name = "授权方式")
    private Integer Accredit_;

    public void setCorpNo_(String value) {
        this.CorpNo_ = value;
    }

    public void setCode_(String value) {
        this.Code_ = value;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String value) {
        this.ShortName_ = value;
    }

    public void setName_(String value) {
        this.Name_ = value;
    }

    public void setPYCode_(String value) {
        this.PYCode_ = value;
    }

    public void setContact_(String value) {
        this.Contact_ = value;
    }

    public void setAddress_(String value) {
        this.Address_ = value;
    }

    public void setTel1_(String value) {
        this.Tel1_ = value;
    }

    public void setMobile_(String value) {
        this.Mobile_ = value;
    }

    public void setSupAccountBank_(String value) {
        this.SupAccountBank_ = value;
    }

    public void setSupAccountNo_(String value) {
        this.SupAccountNo_ = value;
    }

    public void setCurrency_(String value) {
        this.Currency_ = value;
    }

    public void setInitAmount_(Double value) {
        this.InitAmount_ = value;
    }

    public void setSalesCode_(String value) {
        this.SalesCode_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public void setInVine_(Boolean value) {
        this.InVine_ = value;
    }

    public void setDepute_(Boolean value) {
        this.Depute_ = value;
    }

    public void setObjType_(String value) {
        this.ObjType_ = value;
    }

    public void setPayType_(Integer value) {
        this.PayType_ = value;
    }

    public void setAllowCreatePart_(Boolean value) {
        this.AllowCreatePart_ = value;
    }

    public void setDisable_(Boolean value) {
        this.Disable_ = value;
    }

    public void setGetLastUP_(Boolean value) {
        this.GetLastUP_ = value;
    }

    // Takes the ordinal, e.g. 1 for 个体户供应商; SupType.values()[n] maps it back.
    public void setSupType_(Integer value) {
        this.SupType_ = value;
    }

    public void setAccredit_(Integer value) {
        this.Accredit_ = value;
    }

}

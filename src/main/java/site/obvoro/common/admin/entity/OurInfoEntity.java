/*
 * A read-only view of a corp: only getters, no setters and no save hooks. Its key is CorpNo_
 * alone, without the corp flag that the per-corp entities set.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A company (corp) of the platform.
 */
@Entity
@EntityKey(fields = { "CorpNo_" })
@Table(name = "ourinfo")
public class OurInfoEntity extends CustomEntity {

    // Status_ holds the ordinal of these constants: 未启用 is 0, 已启用 is 1 and 已停用 is 2. Compare
    // getStatus_() with, for example, CorpStatus.已启用.ordinal().
    public enum CorpStatus {
        未启用, 已启用, 已停用;
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "公司简称", length = 30)
    private String ShortName_;

    @Column(name = "公司全称", length = 80)
    private String Name_;

    @Column(name = "状态", length = 11)
    private Integer Status_;

    @Column(name = "集团公司", length = 1)
    private Boolean IsGroup_;

    @Column(name = "联系人", length = 30)
    private String Contact_;

    @Column(name = "联系电话", length = 20)
    private String Tel_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    // This returns a Boolean that may be null. Unboxing it straight into a boolean throws a
    // NullPointerException when the column is empty.
    public Boolean getIsGroup_() {
        return IsGroup_;
    }

    public String getContact_() {
        return Contact_;
    }

    public String getTel_() {
        return Tel_;
    }
}

/*
 * Maps one row of p_hr_position: a position code and name per corp, keyed by CorpNo_ plus Code_;
 * SvrPhrPosition.append fills it through the setters.
 */
package site.obvoro.common.person.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The positions (岗位) that a corp's employees hold.
 */
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "p_hr_position")
public class PhrPositionEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // SvrPhrPosition.getCode proposes values such as P001; the column takes at most 10 characters.
    @Column(name = "岗位代码", length = 10, nullable = false)
    private String Code_;

    // Not nullable here, and append rejects an empty Name_ before it inserts.
    @Column(name = "岗位名称", length = 30, nullable = false)
    private String Name_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    public String getCode_() {
        return Code_;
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
}

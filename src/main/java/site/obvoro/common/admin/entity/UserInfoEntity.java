/*
 * Maps a row of the userinfo table, keyed by Code_ alone. It declares getters only, for name,
 * department code and mobile, so the shown code reads users and never changes them.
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
 * A user of the platform; the user code is unique over all corps.
 */
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = "userinfo")
public class UserInfoEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Required, at most 10 characters. The EntityKey lists only this field and not CorpNo_, so a
    // code has to be unique on its own.
    @Column(name = "用户代码", length = 10, nullable = false)
    private String Code_;

    @Column(name = "用户名称", length = 30)
    private String Name_;

    @Column(name = "部门代码", length = 28)
    private String DeptCode_;

    @Column(name = "手机号", length = 20)
    private String Mobile_;

    public String getName_() {
        return Name_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }
}

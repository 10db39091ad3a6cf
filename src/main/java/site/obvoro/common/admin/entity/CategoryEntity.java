package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * Categories of a corp, each under the code of its category type (parent_code_); a category's code is
 * its parent's code followed by 1001, 1002, ..., numbered over all corps. Corp 000000 holds the categories
 * common to all corps.
 */
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "category")
@Description("类别资料")
public class CategoryEntity extends CustomEntity {

    public enum CategoryType {
        车辆类型(1), 车辆能源类型(2);

        private final int code;

        CategoryType(int code) {
            this.code = code;
        }

        /** The parent code of the categories of this type. */
        public int getCode() {
            return code;
        }
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "类别代码", length = 20, nullable = false)
    private String code_;

    @Column(name = "上级代码", length = 20, nullable = false)
    private String parent_code_;

    @Column(name = "类别名称", length = 30, nullable = false)
    private String name_;

    @Column(name = "停用否")
    private Boolean disable_;
}

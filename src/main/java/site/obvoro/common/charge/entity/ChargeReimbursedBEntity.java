/*
 * Maps one line of an expense reimbursement document to the table ChargeReimbursedB, found by
 * corp, document number and line order. The links to a dispatch order, customer, driver and
 * vehicle may be absent, and their getters turn a null column into Optional.empty().
 */
package site.obvoro.common.charge.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Optional;

/**
 * A line of an expense reimbursement document (费用报销单身).
 */
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ChargeReimbursedB")
public class ChargeReimbursedBEntity extends CustomEntity {
    // Generated row id; lookups go by the three EntityKey fields instead.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    // Line order within its document; it must be set along with CorpNo_ and TBNo_, as all three
    // are non-null key columns.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "调度单号", length = 20)
    private String TCNo_;

    @Column(name = "客户代码", length = 10)
    private String CusNo_;

    @Column(name = "司机代码", length = 20)
    private String DriverNo_;

    @Column(name = "车辆代码", length = 20)
    private String CarNo_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    public String getTBNo_() {
        return TBNo_;
    }

    public Optional<String> getTCNo_() {
        return Optional.ofNullable(TCNo_);
    }

    public Optional<String> getCusNo_() {
        return Optional.ofNullable(CusNo_);
    }

    public Optional<String> getDriverNo_() {
        return Optional.ofNullable(DriverNo_);
    }

    public Optional<String> getCarNo_() {
        return Optional.ofNullable(CarNo_);
    }

    // Unlike the link getters, a missing remark comes back as null.
    public String getRemark_() {
        return Remark_;
    }
}

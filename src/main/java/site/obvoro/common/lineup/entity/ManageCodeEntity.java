/*
 * Maps a queueing site's code of a corp to the table manage_code, found by corp and code. The
 * class holds only fields: the site's state, its place and notice, and its queueing limits, with
 * the units given in the column names.
 */
package site.obvoro.common.lineup.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * A queueing site's code of a corp (kept by the data platform): the site, its state and its queueing settings.
 */
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "manage_code")
@Description("场地码")
public class ManageCodeEntity extends CustomEntity {

    /** Stored by ordinal in status_. */
    public enum StatusEnum {
        /**
         * Kept by ordinal, so 未激活 is 0, 已激活 1 and 已停用 2; reordering or inserting values would
         * change what stored rows mean.
         */
        未激活, 已激活, 已停用
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "场地码", length = 30, nullable = false)
    private String code_;

    @Column(name = "使用单位", length = 50)
    private String use_unit_;

    // An ordinal of StatusEnum; null when no state is set.
    @Column(name = "状态", length = 4)
    private Integer status_;

    @Column(name = "经度")
    private Double lon_;

    @Column(name = "纬度")
    private Double lat_;

    @Column(name = "详细地址", length = 100)
    private String address_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "营业状态")
    private Boolean enableTrade;

    @Column(name = "司机证件校验")
    private Boolean enableDriverVerification;

    @Column(name = "车辆证件校验")
    private Boolean enableVehicleVerification;

    @Column(name = "最大管理人数")
    private Integer managerMaxNum;

    @Column(name = "工作区车辆数")
    private Integer workspaceNum;

    // Radii are in metres and counts in vehicles, as the column names say.
    @Column(name = "工作区半径/m")
    private Double workspaceRadius;

    @Column(name = "排队区车辆数")
    private Integer lineUpNum;

    @Column(name = "排队区半径/m")
    private Double lineUpRadius;

    // This and the next three times are in minutes.
    @Column(name = "绿码等待时间/min")
    private Integer waitingTime;

    @Column(name = "最长完成时间/min")
    private Integer maxCompletionTime;

    @Column(name = "最短完成时间/min")
    private Integer minCompletionTime;

    @Column(name = "重新取号时间/min")
    private Integer retryInterval;

    @Column(name = "场地公告标题", length = 50)
    private String noticeTitle;

    @Column(name = "场地公告讯息", length = 200)
    private String noticeMessage;

    // Kept as text of up to 10 characters, not as a time type; businessHours is likewise text of
    // up to 30.
    @Column(name = "统计开始时间", length = 10)
    private String dailyStartTime;

    @Column(name = "场地营业时间", length = 30)
    private String businessHours;

    @Column(name = "创建时间")
    private Datetime create_time_;
}

/*
 * Maps one row of the MySQL table t_cost_summary, which holds monthly cost and revenue amounts per
 * bill, customer, driver and car within a company. The unique index on corp_no_, ym_, tb_no_,
 * cus_code_, driver_code_ and car_code_ matches the entity key, so each combination has at most
 * one row and callers merge new amounts into it rather than adding rows. The amount getters wrap
 * their values in Optional so callers can treat a missing amount as zero, and the insert hook
 * stamps company and creator from the handle.
 */
package com.sytenix.npl.tms.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The entity key lists corp_no_ first with corpNo set, and the queue opens rows by passing only
 * the five remaining values in key order: ym_ as a string, tb_no_, cus_code_, driver_code_,
 * car_code_. Changing the field order here changes what those positional lookups match. Indexes
 * index2_ to index4_ each start with company and month, then customer, driver or car, followed by
 * bill number.
 */
@Component
@Entity
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(corpNo = true, fields = { "corp_no_", "ym_", "tb_no_", "cus_code_", "driver_code_", "car_code_" })
@Table(name = CostSummaryEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "index1_", columnList = "corp_no_,ym_,tb_no_,cus_code_,driver_code_,car_code_", unique = true),
		@Index(name = "index2_", columnList = "corp_no_,ym_,cus_code_,tb_no_"),
		@Index(name = "index3_", columnList = "corp_no_,ym_,driver_code_,tb_no_"),
		@Index(name = "index4_", columnList = "corp_no_,ym_,car_code_,tb_no_") })
@Description("销售毛利汇总表")
@LastModified(name = "张三", date = "2024-01-08")
public class CostSummaryEntity extends CustomEntity {
	// The @Table annotation reads the table name from this constant.
	public static final String TABLE = "t_cost_summary";

	// 主键
	@Id
	@GeneratedValue
	@Column(length = 11, nullable = false, name = "主键")
	private Integer UID_;
	// 公司别
	@Column(length = 10, nullable = false, name = "公司别")
	private String corp_no_;

	// 年月
	@Column(length = 11, nullable = false, name = "年月")
	private Integer ym_;
	// 单别
	@Column(length = 4, nullable = false, name = "单别")
	private String tb_;
	// 单号
	@Column(length = 30, nullable = false, name = "单号")
	private String tb_no_;

	// 客户代码
	@Column(length = 10, nullable = false, name = "客户代码")
	private String cus_code_;
	// 客户名称
	@Column(length = 30, nullable = false, name = "客户名称")
	private String cus_name_;
	// 司机代码
	@Column(length = 20, nullable = false, name = "司机代码")
	private String driver_code_;
	// 司机名称
	@Column(length = 30, nullable = false, name = "司机名称")
	private String driver_name_;
	// 车辆代码
	@Column(length = 20, nullable = false, name = "车辆代码")
	private String car_code_;
	// 车辆
	@Column(length = 20, nullable = false, name = "车辆")
	private String car_num_;

	// 摘要
	@Column(length = 200, nullable = false, name = "摘要")
	private String subject_;
	// 收价金额
	@Column(precision = 18, scale = 4, name = "收价金额", nullable = false)
	private Double ar_amount_;
	// 运价金额
	@Column(precision = 18, scale = 4, name = "运价金额", nullable = false)
	private Double ap_amount_;
	// 收价调整金额
	@Column(precision = 18, scale = 4, name = "收价调整金额", nullable = false)
	private Double ar_adjust_amount_;
	// 运价调整金额
	@Column(precision = 18, scale = 4, name = "运价调整金额", nullable = false)
	private Double ap_adjust_amount_;
	// 费用金额(直接)
	@Column(precision = 18, scale = 4, name = "费用金额(直接)", nullable = false)
	private Double cost_direct_amount_;
	// 费用金额(间接)
	@Column(precision = 18, scale = 4, name = "费用金额(间接)", nullable = false)
	private Double cost_indirect_amount_;
	// 建档人员
	@Column(length = 10, nullable = false, name = "建档人员")
	private String created_user_;
	// 建档时间
	@Column(columnDefinition = "datetime", nullable = false, name = "建档时间")
	private Datetime created_time_;

	// UID_ is generated on insert and backs the PRIMARY unique index, but lookups in the queue
	// identify rows by the business key fields, not by this value.
	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	// ym_ is stored as an Integer while messages carry it as a string: writeBackFY parses it with
	// Integer.parseInt and insertCusCost turns it back with ym_ + "" for its lookup, so a
	// non-numeric month throws NumberFormatException before anything is written.
	public Integer getYm_() {
		return ym_;
	}

	public void setYm_(Integer ym_) {
		this.ym_ = ym_;
	}

	public String getCus_code_() {
		return cus_code_;
	}

	public void setCus_code_(String cus_code_) {
		this.cus_code_ = cus_code_;
	}

	public String getDriver_code_() {
		return driver_code_;
	}

	public void setDriver_code_(String driver_code_) {
		this.driver_code_ = driver_code_;
	}

	public String getCar_code_() {
		return car_code_;
	}

	public void setCar_code_(String car_code_) {
		this.car_code_ = car_code_;
	}

	public String getTb_() {
		return tb_;
	}

	public void setTb_(String tb_) {
		this.tb_ = tb_;
	}

	public String getTb_no_() {
		return tb_no_;
	}

	public void setTb_no_(String tb_no_) {
		this.tb_no_ = tb_no_;
	}

	public String getSubject_() {
		return subject_;
	}

	public void setSubject_(String subject_) {
		this.subject_ = subject_;
	}

	// Every amount getter returns Optional.ofNullable of its field instead of the raw Double, so
	// an amount never set reads as empty; the queue then uses orElse(0.0) when inserting or
	// adding, which keeps the not-null amount columns filled. The setters still accept null.
	public Optional<Double> getAr_amount_() {
		return Optional.ofNullable(ar_amount_);
	}

	public void setAr_amount_(Double ar_amount_) {
		this.ar_amount_ = ar_amount_;
	}

	public Optional<Double> getAp_amount_() {
		return Optional.ofNullable(ap_amount_);
	}

	public void setAp_amount_(Double ap_amount_) {
		this.ap_amount_ = ap_amount_;
	}

	public Optional<Double> getAr_adjust_amount_() {
		return Optional.ofNullable(ar_adjust_amount_);
	}

	public void setAr_adjust_amount_(Double ar_adjust_amount_) {
		this.ar_adjust_amount_ = ar_adjust_amount_;
	}

	public Optional<Double> getAp_adjust_amount_() {
		return Optional.ofNullable(ap_adjust_amount_);
	}

	public void setAp_adjust_amount_(Double ap_adjust_amount_) {
		this.ap_adjust_amount_ = ap_adjust_amount_;
	}

	public Optional<Double> getCost_direct_amount_() {
		return Optional.ofNullable(cost_direct_amount_);
	}

	public void setCost_direct_amount_(Double cost_direct_amount_) {
		this.cost_direct_amount_ = cost_direct_amount_;
	}

	public Optional<Double> getCost_indirect_amount_() {
		return Optional.ofNullable(cost_indirect_amount_);
	}

	public void setCost_indirect_amount_(Double cost_indirect_amount_) {
		this.cost_indirect_amount_ = cost_indirect_amount_;
	}

	public String getCreated_user_() {
		return created_user_;
	}

	public void setCreated_user_(String created_user_) {
		this.created_user_ = created_user_;
	}

	public Datetime getCreated_time_() {
		return created_time_;
	}

	public void setCreated_time_(Datetime created_time_) {
		this.created_time_ = created_time_;
	}

	public String getCus_name_() {
		return cus_name_;
	}

	public void setCus_name_(String cus_name_) {
		this.cus_name_ = cus_name_;
	}

	public String getDriver_name_() {
		return driver_name_;
	}

	public void setDriver_name_(String driver_name_) {
		this.driver_name_ = driver_name_;
	}

	public String getCar_num_() {
		return car_num_;
	}

	public void setCar_num_(String car_num_) {
		this.car_num_ = car_num_;
	}

	// Runs as the entity is inserted and fills corp_no_ from the handle, created_time_ with the
	// current time and created_user_ from the handle, so inserting code does not set the two audit
	// columns itself.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		setCorp_no_(handle.getCorpNo());
		setCreated_time_(new Datetime());
		setCreated_user_(handle.getUserCode());
	}

}

/*
 * Consumes summary messages that report an audited or un-audited bill and keeps the cost summary
 * table in step. execute opens a transaction, picks a handler from the message's bill type (TC, ER
 * or TZ) and status, and commits once that handler returns. Reimbursement lines (ER) are handled
 * here by reading the reimbursement row and adding or subtracting its cost; TC and TZ messages go
 * to an optional plugin, which receives this queue so it can call insertCusCost. insertCusCost
 * creates the summary row for a key or merges amounts into the existing one according to the
 * message type.
 */
package com.sytenix.npl.tms.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.npl.tms.entity.CostSummaryEntity;
import com.sytenix.npl.tms.queue.data.CusCostSummaryData;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.charge.entity.ChargeReimbursedBEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@Description("按月统计客户成本")
@LastModified(name = "张三", date = "2024-01-08")
public class CusCostSummaryQueue extends AbstractObjectQueue<CusCostSummaryData> {

	public int getSleep() {
		return 300;
	}

	private static final Logger log = LoggerFactory.getLogger(CusCostSummaryQueue.class);

	/**
	 * Tells the base queue which class each message body is read into.
	 */
	@Override
	public Class<CusCostSummaryData> getClazz() {
		return CusCostSummaryData.class;
	}

	/**
	 * Status 1 selects the write-back handler for the bill type and any other status selects its
	 * cleanup. Every path runs inside one transaction; commit is reached only when no handler
	 * throws, and any exception, including a failed Integer.parseInt of the month, is logged and
	 * returns false. An unsupported type is only logged and the message still returns true. A null
	 * type fails all three comparisons and throws at getTb().name(), which also ends in false.
	 */
	@Override
	public boolean execute(IHandle handle, CusCostSummaryData entity, MessageProps props) {

		try (Transaction tx = new Transaction(handle)) {
			// 更改的是收入类别
			if (TBType.TC == entity.getTb()) {
				if (entity.getStatus() == 1) {
					// 审核
					writeBackTC(handle, entity);
				} else {
					// 撤审
					cleanupTC(handle, entity);
				}
				// 更改的是费用类别
			} else if (TBType.ER == entity.getTb()) {
				if (entity.getStatus() == 1) {
					writeBackFY(handle, entity);
				} else {
					cleanupER(handle, entity);
				}
				// 更改的是调整
			} else if (TBType.TZ == entity.getTb()) {
				if (entity.getStatus() == 1) {
					writeBackTZ(handle, entity);
				} else {
					cleanupTZ(handle, entity);
				}
			} else {
				log.error("账套 {} 消息 {} 成本汇总队列不支持改类别: {}", handle.getCorpNo(), JsonTool.toJson(entity),
						entity.getTb().name());
			}
			tx.commit();
		} catch (Exception e) {
			log.error("账套 {} 成本汇总队列消费失败 {} {}", handle.getCorpNo(), e.getMessage(), JsonTool.toJson(entity), e);
			return false;
		}

		return true;
	}

	/**
	 * 更新吨成表
	 * 
	 * @throws WorkingException
	 */
	private void writeBackTC(IHandle handle, CusCostSummaryData data) throws WorkingException {
		// TC and TZ work happens only in the plugin; with no plugin registered these methods do
		// nothing and execute still commits and returns true. The queue passes itself so the
		// plugin can reuse insertCusCost.
		Optional<Plugin_CusCostSummaryQueue_WriteBackTC2> pluginsOne = PluginFactory.getPlugin(this,
				Plugin_CusCostSummaryQueue_WriteBackTC2.class);
		if (pluginsOne.isPresent()) {
			pluginsOne.get().writeBackTC(handle, data, this);
		}
	}

	/**
	 * 删除吨成表
	 */
	private void cleanupTC(IHandle handle, CusCostSummaryData data) {
		Optional<Plugin_CusCostSummaryQueue_WriteBackTC2> pluginsOne = PluginFactory.getPlugin(this,
				Plugin_CusCostSummaryQueue_WriteBackTC2.class);
		if (pluginsOne.isPresent()) {
			pluginsOne.get().cleanupTC(handle, data, this);
		}
	}

	/**
	 * 更新费用表
	 * 
	 * @throws WorkingException
	 */
	private void writeBackFY(IHandle handle, CusCostSummaryData data) throws WorkingException {
		// 查询费用表
		EntityOne<ChargeReimbursedBEntity> chargeOne = EntityOne.open(handle, ChargeReimbursedBEntity.class,
				(SqlWhere where) -> {
					where.eq("TBNo_", data.getTbNo());
					where.eq("It_", data.getIt());
				});

		// The reimbursement line is found by the message's bill number and line number; if it is
		// missing the method only logs, so the message still counts as processed.
		if (chargeOne.isEmpty()) {
			log.error(String.format("根据单号-单序：%s-%s 无法查询到费用报销单！", data.getTbNo(), data.getIt()));
			return;
		}
		ChargeReimbursedBEntity entityB = chargeOne.get();
		// 要写入汇成表的数据

		// 调度单号
		String tcNo = entityB.getTCNo_().isEmpty() ? "" : entityB.getTCNo_().get();
		// 客户代码
		String cusNo = entityB.getCusNo_().isEmpty() ? "" : entityB.getCusNo_().get();
		// 驾驶代码
		String driverNo = entityB.getDriverNo_().isEmpty() ? "" : entityB.getDriverNo_().get();
		// 车辆代码
		String carNo = entityB.getCarNo_().isEmpty() ? "" : entityB.getCarNo_().get();

		// A line tied to a dispatch bill counts as direct cost, otherwise as indirect, and only
		// one of the two gets the message's cost. Example: cost 50 with TCNo_ present gives direct
		// 50, indirect 0, tb_no_ the dispatch number and tb_ TC; with TCNo_ empty it gives direct
		// 0, indirect 50, tb_no_ the reimbursement number and tb_ ER.
		double direcAmount = 0.0;
		double indirectAmount = 0.0;

		// 判断是间接费用还是直接费用
		if (!Utils.isEmpty(tcNo)) {
			direcAmount += data.getCostAmount();
		} else {
			indirectAmount += data.getCostAmount();
		}
		// 表单号码 -- 有调度单时取调度单号，否则取报销单号
		String tbNo = !Utils.isEmpty(tcNo) ? tcNo : entityB.getTBNo_();
		// 单别
		TBType tbType = !Utils.isEmpty(tcNo) ? TBType.TC : TBType.ER;

		// 客户名称
		BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
		// The customer name is read through getShortName_ from a batch cache of customer records,
		// keyed by cusNo.
		String cusNmae = cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusNo);

		Optional<Plugin_CusCostSummaryQueue_WriteBackTC2> pluginsOne = PluginFactory.getPlugin(this,
				Plugin_CusCostSummaryQueue_WriteBackTC2.class);
		// Car and driver names stay empty strings for the not-null columns when no plugin is
		// present or the matching code is empty.
		String carNum = "";
		String driverName = "";
		if (pluginsOne.isPresent()) {
			if (!Utils.isEmpty(carNo)) {
				// 车辆名称
				carNum = pluginsOne.get().getCarNnum(handle, carNo);
			}
			if (!Utils.isEmpty(driverNo)) {
				driverName = pluginsOne.get().getDriverName(handle, driverNo);
			}
		}

		// Only identity, names, subject and the two cost amounts are set; the revenue amounts stay
		// null, which insertCusCost turns into 0.0 on insert and leaves untouched on an ER merge.
		CostSummaryEntity createCusCost = new CostSummaryEntity();
		// 公司别
		createCusCost.setCorp_no_(handle.getCorpNo());
		// 客户代码
		createCusCost.setCus_code_(cusNo);
		// 客户名称
		createCusCost.setCus_name_(cusNmae);
		// 司机代码
		createCusCost.setDriver_code_(driverNo);
		// 司机名称
		createCusCost.setDriver_name_(driverName);
		// 车辆代码
		createCusCost.setCar_code_(carNo);
		// 车辆名称
		createCusCost.setCar_num_(carNum);
		// 单号
		createCusCost.setTb_no_(tbNo);
		// 年月 转成int型
		createCusCost.setYm_(Integer.parseInt(data.getYm()));
		// 单别
		createCusCost.setTb_(tbType.name());
		// 摘要
		createCusCost.setSubject_(entityB.getRemark_());
		// 费用金额(直接)
		createCusCost.setCost_direct_amount_(direcAmount);
		// 费用金额(间接)
		createCusCost.setCost_indirect_amount_(indirectAmount);

		// Because the message type is ER, an existing row only accumulates the two cost amounts,
		// and its subject is replaced only when this line has no dispatch bill.
		insertCusCost(handle, createCusCost, data);
	}

	/**
	 * 删除费用表
	 */
	private void cleanupER(IHandle handle, CusCostSummaryData data) {
		// 查询费用表
		EntityOne<ChargeReimbursedBEntity> chargeOne = EntityOne.open(handle, ChargeReimbursedBEntity.class,
				(SqlWhere where) -> {
					where.eq("TBNo_", data.getTbNo());
					where.eq("It_", data.getIt());
				});

		if (chargeOne.isEmpty()) {
			log.error(String.format("根据单号：%s 无法查询到费用报销单！", data.getTbNo()));
			return;
		}

		ChargeReimbursedBEntity entityB = chargeOne.get();
		// 要写入汇成表的数据

		// 调度单号
		String tcNo = entityB.getTCNo_().isEmpty() ? "" : entityB.getTCNo_().get();
		// 客户代码
		String cusNo = entityB.getCusNo_().isEmpty() ? "" : entityB.getCusNo_().get();
		// 驾驶代码
		String driverNo = entityB.getDriverNo_().isEmpty() ? "" : entityB.getDriverNo_().get();
		// 车辆代码
		String carNo = entityB.getCarNo_().isEmpty() ? "" : entityB.getCarNo_().get();
		// 表单号码 -- 有调度单时取调度单号，否则取报销单号
		String tbNo = !Utils.isEmpty(tcNo) ? tcNo : entityB.getTBNo_();

		// The key is rebuilt the same way as in writeBackFY, so an un-audit finds the row the
		// audit wrote; if none exists nothing is changed.
		EntityOne<CostSummaryEntity> cusCostOne = EntityOne.open(handle, CostSummaryEntity.class,
				new String[] { data.getYm(), tbNo, cusNo, driverNo, carNo });

		if (cusCostOne.isPresent()) {

			// 判断是间接费用还是直接费用
			// 如果有调度单，判定为直接费用
			if (!Utils.isEmpty(tcNo)) {
				// Un-auditing subtracts the cost from the same bucket the audit used: a row with
				// direct 80 and a cost of 50 is left with 30. The row stays in place even when
				// both cost amounts reach zero.
				cusCostOne.update(item -> item.setCost_direct_amount_(
						item.getCost_direct_amount_().orElse(0.0) + data.getCostAmount() * -1));
			} else {
				// 没有调度单，判定为间接费用
				cusCostOne.update(item -> item.setCost_indirect_amount_(
						item.getCost_indirect_amount_().orElse(0.0) + data.getCostAmount() * -1));
			}

		}

	}

	/**
	 * 更改收入表
	 * 
	 * @throws WorkingException
	 */
	private void writeBackTZ(IHandle handle, CusCostSummaryData data) throws WorkingException {
		Optional<Plugin_CusCostSummaryQueue_WriteBackTC2> pluginsOne = PluginFactory.getPlugin(this,
				Plugin_CusCostSummaryQueue_WriteBackTC2.class);
		if (pluginsOne.isPresent()) {
			pluginsOne.get().writeBackTZ(handle, data, this);
		}
	}

	/**
	 * 删除收入表的相同金额
	 */
	private void cleanupTZ(IHandle handle, CusCostSummaryData data) {
		Optional<Plugin_CusCostSummaryQueue_WriteBackTC2> pluginsOne = PluginFactory.getPlugin(this,
				Plugin_CusCostSummaryQueue_WriteBackTC2.class);
		if (pluginsOne.isPresent()) {
			pluginsOne.get().cleanupTZ(handle, data, this);
		}
	}

	/**
	 * 新增成本汇总数据
	 * 
	 * @param handle
	 * @param cusCostEntity
	 */
	public void insertCusCost(IHandle handle, CostSummaryEntity cusCostEntity, CusCostSummaryData data) {
		// Looks up the row by the five non-company key values, with ym_ converted back to a
		// string.
		EntityOne<CostSummaryEntity> cusCostOne = EntityOne.open(handle, CostSummaryEntity.class,
				new String[] { cusCostEntity.getYm_() + "", cusCostEntity.getTb_no_(), cusCostEntity.getCus_code_(),
						cusCostEntity.getDriver_code_(), cusCostEntity.getCar_code_() });
		// 判断是否存在
		if (cusCostOne.isEmpty()) {
			// A new row copies every field from the prepared entity, replacing absent amounts with
			// 0.0 so the not-null amount columns are filled.
			cusCostOne.orElseInsert(item -> {
				item.setCorp_no_(cusCostEntity.getCorp_no_());
				item.setCus_code_(cusCostEntity.getCus_code_());
				item.setDriver_code_(cusCostEntity.getDriver_code_());
				item.setCar_code_(cusCostEntity.getCar_code_());

				item.setCus_name_(cusCostEntity.getCus_name_());
				item.setDriver_name_(cusCostEntity.getDriver_name_());
				item.setCar_num_(cusCostEntity.getCar_num_());

				item.setYm_(cusCostEntity.getYm_());
				item.setTb_(cusCostEntity.getTb_());
				item.setTb_no_(cusCostEntity.getTb_no_());
				item.setSubject_(cusCostEntity.getSubject_());
				item.setAr_amount_(cusCostEntity.getAr_amount_().orElse(0.0));
				item.setAp_amount_(cusCostEntity.getAp_amount_().orElse(0.0));
				item.setAr_adjust_amount_(cusCostEntity.getAr_adjust_amount_().orElse(0.0));
				item.setAp_adjust_amount_(cusCostEntity.getAp_adjust_amount_().orElse(0.0));
				item.setCost_direct_amount_(cusCostEntity.getCost_direct_amount_().orElse(0.0));
				item.setCost_indirect_amount_(cusCostEntity.getCost_indirect_amount_().orElse(0.0));
			});

		} else {
			// Merge rules follow the message type, not the tb_ of the prepared entity: TC adds all
			// four revenue amounts and replaces the subject, ER adds both cost amounts, and TZ
			// overwrites. Example: an existing ar_amount_ of 100 becomes 120 after a TC entry of
			// 20, and a later TZ entry with ar_amount_ 90 sets it to 90.
			cusCostOne.update(item -> {
				// 收入类别要对金额进行累加
				if (TBType.TC == data.getTb()) {

					item.setSubject_(cusCostEntity.getSubject_());
					item.setAr_amount_(item.getAr_amount_().orElse(0.0) + cusCostEntity.getAr_amount_().orElse(0.0));
					item.setAp_amount_(item.getAp_amount_().orElse(0.0) + cusCostEntity.getAp_amount_().orElse(0.0));
					item.setAr_adjust_amount_(
							item.getAr_adjust_amount_().orElse(0.0) + cusCostEntity.getAr_adjust_amount_().orElse(0.0));
					item.setAp_adjust_amount_(
							item.getAp_adjust_amount_().orElse(0.0) + cusCostEntity.getAp_adjust_amount_().orElse(0.0));

					// 费用类别对金额进行累加
				} else if (TBType.ER == data.getTb()) {

					// A cost stored under a dispatch bill number keeps the row's existing subject;
					// only a row keyed by the reimbursement itself takes the reimbursement remark.
					if (TBType.ER == TBType.of(cusCostEntity.getTb_())) {
						item.setSubject_(cusCostEntity.getSubject_());
					}
					item.setCost_direct_amount_(
							item.getCost_direct_amount_().orElse(0.0) + cusCostEntity.getCost_direct_amount_().orElse(0.0));
					item.setCost_indirect_amount_(
							item.getCost_indirect_amount_().orElse(0.0) + cusCostEntity.getCost_indirect_amount_().orElse(0.0));
					// 调整类别进行覆盖
				} else if (TBType.TZ == data.getTb()) {

					// TZ replaces ar_amount_ and ap_amount_ only when a value is present, but
					// always sets both adjustment amounts, so an absent adjustment resets it to
					// 0.0 rather than keeping the old value.
					if (cusCostEntity.getAr_amount_().isPresent()) {
						item.setAr_amount_(cusCostEntity.getAr_amount_().get());
					}
					if (cusCostEntity.getAp_amount_().isPresent()) {
						item.setAp_amount_(cusCostEntity.getAp_amount_().get());
					}
					item.setAr_adjust_amount_(cusCostEntity.getAr_adjust_amount_().orElse(0.0));
					item.setAp_adjust_amount_(cusCostEntity.getAp_adjust_amount_().orElse(0.0));

				} else {
					// Any other message type only logs here; no field of the row is changed.
					log.error(String.format("不支持改类别: %s", cusCostEntity.getTb_()));
				}

			});
		}
	}

	/**
	 * 获取司机名称 获取车辆名称
	 * 
	 */
	public interface Plugin_CusCostSummaryQueue_WriteBackTC2 extends Plugin {

		/**
		 * 更改调度单
		 */
		void writeBackTC(IHandle handle, CusCostSummaryData data, CusCostSummaryQueue queue);

		/**
		 * 删除调度单
		 * 
		 * @param handle
		 * @param data
		 */
		void cleanupTC(IHandle handle, CusCostSummaryData data, CusCostSummaryQueue queue);

		/**
		 * 更改收入单
		 */
		void writeBackTZ(IHandle handle, CusCostSummaryData data, CusCostSummaryQueue queue);

		/**
		 * 删除收入表的数据
		 * 
		 * @param handle
		 * @param data
		 */
		void cleanupTZ(IHandle handle, CusCostSummaryData data, CusCostSummaryQueue queue);

		/**
		 * 获取司机名称
		 * 
		 * @param driverNo
		 * @return
		 */
		String getDriverName(IHandle handle, String driverNo);

		/**
		 * 获取车辆名称
		 * 
		 * @param carNo
		 * @return
		 */
		String getCarNnum(IHandle handle, String carNo);

	}

}

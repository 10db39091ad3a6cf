/*
 * Creates a department together with its companion record that carries fleet and captain data,
 * then binds the captain to it. process picks the department code: it asks the object-type Append
 * service when no parent code is given, and otherwise numbers the next child under the parent. If
 * a matching department or companion record already exists, it returns that code; otherwise it
 * inserts both rows in one transaction. The captain binding and the optional plugin hook run after
 * commit, outside that transaction.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.sign.PdmServices;

/**
 * Service for adding a department; its head input is HeadInEntity and it takes no body rows.
 */
@Component
public class SvrDeptAppend extends CustomEntityService<SvrDeptAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Discards the output data set, so a failure surfaces only as an exception and a normal return
     * is always true.
     */
    public boolean runProcess(IHandle handle, HeadInEntity headIn) throws DataException {
        process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Only the token length is checked here; a null or empty token skips the check and is
        // later left unset on the companion row.
        if (!Utils.isEmpty(headIn.getCaptain_token_()) && headIn.captain_token_.length() > 50)
            throw new DataValidateException(Lang.as("车队长令牌超出最大允许长度：50"));

        // The plugin is looked up before any write but invoked only at the very end, after the
        // captain binding.
        Optional<Plugin_SvrDeptAppend_process> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrDeptAppend_process.class);
        String code = "", name = headIn.Name_.trim();
        // Without a parent code the code comes from the object-type Append service; with one it is
        // numbered under that parent. Either way this runs before the existence checks below, so
        // the service call is made even when an existing department ends up being returned.
        if(Utils.isEmpty(headIn.PCode_)){
            code = getDeptCodeByName(handle, name);
        }else{
            code = getNewDeptCode(handle, headIn.PCode_);
        }

        // Effectively final copy so the insert lambdas below can capture it.
        String deptCode = code;
        DataSet dataOut = new DataSet();
        // 环境防呆
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("Name_", name);
            // Code_ narrows the match only when supplied; otherwise any department with the same
            // trimmed name counts as existing.
            if (!Utils.isEmpty(headIn.Code_))
                where.eq("Code_", headIn.Code_);
        });
        // Returning early makes a repeat call with the same name idempotent: the existing code is
        // reported and nothing is written.
        if (dept.isPresent()) {
            dataOut.append().setValue("Code_", dept.get().getCode_());
            return dataOut.setOk();
        }

        // A companion row already keyed by the new code also short-circuits, returning that code
        // without creating the department.
        EntityOne<FplDeptEntity> fplDept = EntityOne.open(handle, FplDeptEntity.class, new String[]{deptCode});
        if (fplDept.isPresent()) {
            dataOut.append().setValue("Code_", fplDept.get().getDeptCode_());
            return dataOut.setOk();
        }

        // Both inserts share one transaction so a department is never committed without its
        // companion row; the output row is added before commit, but the data set is returned only
        // if commit succeeds.
        try (Transaction tx = new Transaction(handle)) {
            // 部门资料
            dept.orElseInsert(entity -> {
                entity.setCode_(deptCode);
                entity.setName_(name);
                entity.setDepute_(headIn.Depute_);
                entity.setRemark_(headIn.Remark_);
                // The Optional getters mean the coefficient and assignee are set only when
                // supplied, leaving the entity defaults otherwise.
                if (headIn.getEfficiencyCoefficient_().isPresent())
                    entity.setEfficiencyCoefficient_(headIn.getEfficiencyCoefficient_().get());
                if (headIn.getAssignee_().isPresent())
                    entity.setAssignee_(headIn.getAssignee_().get());
                entity.setProcCode_(headIn.ProcCode_);
            });

            // 部门冗余信息（偷偷用来记车队与车队长信息了）
            fplDept.orElseInsert(entity -> {
                entity.setDeptCode_(deptCode);
                entity.setFleet_(headIn.fleet_);
                // The business type is stored only for fleets; fleet_ is unboxed here, so a null
                // value throws NullPointerException.
                if (headIn.fleet_ && headIn.affiliated_type_ != null)
                    entity.setAffiliatedType_(headIn.affiliated_type_);
                if (!Utils.isEmpty(headIn.captain_user_code_))
                    entity.setCaptain_user_code_(headIn.captain_user_code_);
                if (!Utils.isEmpty(headIn.getCaptain_token_()))
                    entity.setCaptain_token_(headIn.getCaptain_token_());
            });

            dataOut.append().setValue("Code_", code);
            tx.commit();
        }

        /*
            增加车队长，同步更新车队长跟车队的绑定关系
         */
        if (!Utils.isEmpty(headIn.captain_user_code_)) {
            // Runs after commit, so a failure here leaves the new department in place. The captain
            // is bound only if the record exists and has no fleet yet; a captain already tied to
            // another fleet keeps it.
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class, new String[]{headIn.captain_user_code_});
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_().isEmpty())
                captainOne.update(item -> item.setFleet_num_code_(deptCode));
        }

        // Receives the original input after all writes, including the captain binding.
        if (pluginsOne.isPresent())
            pluginsOne.get().process_sync(handle, headIn);

        return dataOut.setOk();
    }

    /**
     * Obtains a code from the local object-type Append service under the fixed parent 1005 with
     * IgnoreError set, and reads Code_ from its head output; getHeadOutElseThrow raises when the
     * call reports failure.
     */
    private String getDeptCodeByName(IHandle handle, String deptName) throws ServiceExecuteException {
        return PdmServices.TAppObjType.Append.callLocal(handle, DataRow.of(
                        "PCode_", "1005",
                        "Name_", deptName,
                        "Remark_", "(由部门资料自动建立)",
                        "IgnoreError", true
                ))
                .getHeadOutElseThrow()
                .getString("Code_");
    }

    /**
     * Head input; getters wrap the efficiency coefficient and assignee in Optional so process can
     * tell absent values from supplied ones.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "部门名称", length = 30, nullable = false)
        String Name_;
        @Column(name = "备注", length = 100)
        String Remark_;
        @Column(name = "外发否", length = 1, nullable = false)
        Boolean Depute_;
        @Column(name = "部门代码", length = 28)
        String Code_;
        @Column(name = "上级部门代码", length = 28)
        String PCode_;
        @Column(name = "车队否", length = 1, nullable = false)
        public Boolean fleet_;
        @Column(name = "经营类型", length = 4)
        Integer affiliated_type_;
        @Column(name = "效率系数", length = 4)
        Double EfficiencyCoefficient_;
        @Column(name = "责任人")
        String Assignee_;
        @Column(name = "车队长账号", length = 10)
        String captain_user_code_;
        @Column(name = "车队长令牌", length = 50)
        String captain_token_;
        @Column(name = "制程", nullable = true)
        String ProcCode_;

        public String getName_() {
            return Name_;
        }

        public void setName_(String name_) {
            Name_ = name_;
        }

        public String getRemark_() {
            return Remark_;
        }

        public void setRemark_(String remark_) {
            Remark_ = remark_;
        }

        public Boolean getDepute_() {
            return Depute_;
        }

        public void setDepute_(Boolean depute_) {
            Depute_ = depute_;
        }

        public String getCode_() {
            return Code_;
        }

        public void setCode_(String code_) {
            Code_ = code_;
        }

        public Boolean getFleet_() {
            return fleet_;
        }

        public void setFleet_(Boolean fleet_) {
            this.fleet_ = fleet_;
        }

        public Integer getAffiliated_type_() {
            return affiliated_type_;
        }

        public void setAffiliated_type_(Integer affiliated_type_) {
            this.affiliated_type_ = affiliated_type_;
        }

        public Optional<Double> getEfficiencyCoefficient_() {
            return Optional.ofNullable(EfficiencyCoefficient_);
        }

        public void setEfficiencyCoefficient_(Double efficiencyCoefficient_) {
            EfficiencyCoefficient_ = efficiencyCoefficient_;
        }

        public String getPCode_() {
            return PCode_;
        }

        public void setPCode_(String pCode_) {
            PCode_ = pCode_;
        }

        public Optional<String> getAssignee_() {
            return Optional.ofNullable(Assignee_);
        }

        public void setAssignee_(String assignee_) {
            Assignee_ = assignee_;
        }

        public String getCaptain_user_code_() {
            return captain_user_code_;
        }

        public void setCaptain_user_code_(String captain_user_code_) {
            this.captain_user_code_ = captain_user_code_;
        }

        public String getCaptain_token_() {
            return captain_token_;
        }

        public void setCaptain_token_(String captain_token_) {
            this.captain_token_ = captain_token_;
        }
    }

    /**
     * Extension point called last in process, after commit and captain binding, with the original
     * input.
     */
    public interface Plugin_SvrDeptAppend_process extends Plugin {
        void process_sync(IHandle handle, HeadInEntity headIn);
    }

    /**
     * Builds the next child code as the parent code plus a four-digit suffix. The query takes the
     * largest code in this corp that starts with the parent and is exactly four characters longer,
     * and adds one to its suffix. Example: parent 0101 with max 01011003 gives 01011004; with no
     * match the suffix falls back to 1000 and the first child is 01011001.
     */
    private String getNewDeptCode(IHandle handle, String pCode) throws WorkingException, DataValidateException {
        int maxCode = 1000;
        String maxCodeText = "";
        int pCodeLength = pCode.length();
        // 转义后再拼入 SQL，避免注入
        String safePCode = pCode.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and len(Code_)=%d",
                handle.getCorpNo(), safePCode, pCodeLength + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            maxCodeText = cdsTmp.getString("MaxCode_");
            // The suffix parse defaults to 1000 when the text is empty or not numeric.
            maxCode = Utils.strToIntDef(Utils.copy(maxCodeText, maxCodeText.length() - 3, 4), 1000);
        }
        // 9998 is the last value whose successor, 9999, still fits four digits; a five-digit
        // suffix would fall outside the length filter used above.
        if (maxCode > 9998)
            throw new DataValidateException(Lang.as("部门编码太多，生成失败！"));
        String deptCode = pCode + Utils.intToStr(maxCode + 1);
        // 28 matches the Code_ column length; a long parent code can hit this even with a small
        // suffix.
        if (deptCode.length() > 28)
            throw new DataValidateException(Lang.as("部门编码长度超过28位，生成失败！"));
        return deptCode;
    }
}

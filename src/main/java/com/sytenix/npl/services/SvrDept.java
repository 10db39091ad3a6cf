/*
 * Provides department services for a corporation: listing, detail lookup, creation, import,
 * editing and staff/sub-department searches. Each department is a row in the dept table paired
 * with a row in fpl_dept keyed by the same code, which carries fleet, contact and captain data.
 * Codes are hierarchical: a child code is its parent code plus a four-character suffix, and
 * top-level codes are eight characters long. Writes run inside a Transaction that is committed
 * only after every step succeeds. Several searches also call the remote ApiUserInfo service and
 * merge its rows into the output.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Operators;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.other.AdminTools;
import site.obvoro.common.admin.other.exception.UserNotFindException;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.UserList;
import site.obvoro.common.pdm.utils.PdmTools;
import site.obvoro.csp.api.ApiUserInfo;
import site.obvoro.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so per-call input and output
 * state held by the CustomService base is not shared between requests.
 */
@Component
@Scope("prototype")
public class SvrDept extends CustomService {

    /**
     * Resolves user codes to display names in download and to the full user record in
     * searchSubordinate.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        // Only passes this class to ServiceSign.buildSourceCode.
        ServiceSign.buildSourceCode(SvrDept.class);
    }

    @Description("查询部门列表")
    public boolean download() throws ServiceExecuteException {
        // The transaction spans the read and the in-loop repairs of unnamed departments and their
        // references, so these are committed together.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            BuildQuery f = new BuildQuery(this);
            // Every filter below is added to the same builder, so they combine and the result
            // always stays within the caller's corporation.
            f.byField("d.CorpNo_", this.getCorpNo());
            if (headIn.hasValue("SearchText_")) {
                f.byLink(new String[]{"d.Code_", "d.Name_", "d.Remark_"}, headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("Code_")) {
                f.byField("d.Code_", headIn.getString("Code_"));
            }
            if (headIn.hasValue("Disable_")) {
                f.byField("d.Disable_", headIn.getBoolean("Disable_"));
            }
            if (headIn.hasValue("affiliated_type_")) {
                f.byField("fd.affiliated_type_", headIn.getInt("affiliated_type_"));
            }
            // DeptLevel_ is ignored whenever SearchText_ is given, so a text search covers all
            // levels; level 8 also admits any row with Depute_ set.
            if (headIn.hasValue("DeptLevel_") && !headIn.hasValue("SearchText_")) {
                int deptLevel = headIn.getInt("DeptLevel_");
                if (deptLevel == 8) {
                    f.byParam(String.format("length(d.Code_)=%s or d.Depute_=1", deptLevel));
                } else {
                    f.byField("length(d.Code_)", deptLevel);
                }
            }
            if (headIn.hasValue("PCode")) {
                // Selects direct children only: for PCode "10010001" (8 characters) it keeps codes
                // starting with that prefix whose length is exactly 12.
                f.byParam(String.format("d.Code_ like '%s%%' and length(d.Code_)>%s and length(d.Code_)=%s", quoteText(headIn.getString("PCode")),
                        headIn.getString("PCode").length(), headIn.getString("PCode").length() + 4));
            }
            if (PdmTools.enableUserAccredit(this)) {
                // When user accreditation is on, a row is kept only if some accredited ObjCode_
                // for this user is a prefix of its code, which grants access to a whole subtree.
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(d.Code_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            }
            if (headIn.hasValue("fleet_")) {
                f.byField("fd.fleet_", headIn.getBoolean("fleet_"));
            }

            f.add("select d.*, fd.fleet_,fd.contacts_,fd.affiliated_type_,fd.phone_num_,");
            f.add("captain_user_code_,captain_token_ from %s d", "dept");
            // The inner join drops dept rows that have no matching fpl_dept row, so such
            // departments never appear in this list.
            f.add("inner join %s fd on d.CorpNo_ = fd.corp_no_ and d.Code_ = fd.dept_code_", "fpl_dept");
            f.setOrderText("order by d.Disable_,d.Code_,d.Name_");
            MysqlQuery cdsTmp = f.open();
            // A batch finder is built once before the loop so that parent-name lookups are shared
            // across all rows.
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                // For a row with an empty name, the current code is moved into Name_, a code is
                // derived from that name, and the same old-to-new code swap is applied to the
                // referencing tables.
                if ("".equals(cdsTmp.getString("Name_"))) {
                    String strName = cdsTmp.getString("Code_");
                    String strCode = AdminTools.getDeptCodeByName(this, strName);
                    cdsTmp.edit();
                    cdsTmp.setValue("Name_", strName);
                    cdsTmp.setValue("Code_", strCode);
                    cdsTmp.post();
                    this.replaceDeptCode(strName, strCode);
                }

                if (headIn.hasValue("ShowSelf")) {
                    // ShowSelf keeps only rows whose remark text contains the caller's user code
                    // anywhere as a substring.
                    if (cdsTmp.getString("Remark_").indexOf(this.getUserCode()) == -1) {
                        continue;
                    }
                }

                this.dataOut().append();
                this.dataOut().current().copyValues(cdsTmp.current());

                // The captain is looked up only when the department names one; payee fields stay
                // unset if no matching captain record exists.
                if (!Utils.isEmpty(cdsTmp.getString("captain_user_code_"))) {
                    var captainOne = EntityOne.open(this, CarCaptainInfoEntity.class,
                            (Consumer<SqlWhere>) where -> where.eq("captain_user_code_", cdsTmp.getString("captain_user_code_")));

                    if (captainOne.isPresent()) {
                        dataOut().setValue("payee_no_", captainOne.get().getCaptain_user_code_())
                                .setValue("payee_no__name", captainOne.get().getCaptain_name_());
                    }
                }

                String appUser = cdsTmp.getString("AppUser_");
                this.dataOut().setValue("AppName", this.userList.getName(appUser));
                //部门最后更新者名称
                String updateUser = cdsTmp.getString("UpdateUser_");
                this.dataOut().setValue("UpdateName", this.userList.getName(updateUser));
                // Codes longer than eight characters get ParentName from their first eight
                // characters, which is the top-level ancestor and not necessarily the immediate
                // parent.
                if (cdsTmp.getString("Code_").length() > 8) {
                    String deptCode = cdsTmp.getString("Code_").substring(0, 8);
                    var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    this.dataOut().setValue("ParentName", deptName);
                }
            }
            tx.commit();
        }

        return true;
    }

    @Description("根据车队编号或者车队名称,查询车队信息")
    public DataSet downloadDeptInfo(IHandle handle, DataRow headIn) throws DataValidateException {
        // At least one of Name_ and Code_ is required; when both are given, a row must match both.
        if (!headIn.hasValue("Name_") && !headIn.hasValue("Code_")) {
            throw new DataValidateException(Lang.as("车队名称或车队编号不允许为空"));
        }
        return EntityMany.open(handle, DeptEntity.class, (Consumer<SqlWhere>) where -> {
            if (headIn.hasValue("Name_")) {
                where.eq("Name_", headIn.getString("Name_"));
            }
            if (headIn.hasValue("Code_")) {
                where.eq("Code_", headIn.getString("Code_"));
            }
        }).dataSet()
                .setState(1);
    }

    @Description("增加部门")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        // The new code is returned in the head of this data set as code_.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            String deptName = headIn.getString("Name_");
            String remark = headIn.getString("Remark_");
            boolean depute = headIn.getBoolean("Depute_");
            String pcode = headIn.getString("PCode_");
            String code = "";

            // Without a parent, the code comes from the department name; with a parent, the next
            // free child suffix is allocated.
            if ("".equals(pcode)) {
                // 查找部门ID
                code = AdminTools.getDeptCodeByName(this, deptName);
            } else {
                code = this.getNewDeptCode(pcode);
            }
            String deptCode = code;
            if (!"".equals(pcode)) {
                // Rejects the insert when a department with this name already exists among codes
                // that match the parent prefix and are one level deeper.
                EntityMany.open(this, DeptEntity.class, where -> where.eq("Name_", deptName)
                        .like("Code_", pcode, SqlWhere.LinkOptionEnum.Left).eq("len(Code_)", pcode.length() + 4))
                        .isPresentThrow(() -> new WorkingException(Lang.as("部门名称 %s 已经存在！"), deptName));
            }
            // Checks for the name again (and also for Code_ equal to the parent code when PCode_
            // is sent); an existing row throws, and otherwise the dept row is inserted with zero
            // amount and enabled.
            EntityOne.open(this, DeptEntity.class,
                    (Consumer<SqlWhere>) where -> {
                        where.eq("Name_", deptName);
                        if (headIn.hasValue("PCode_")) {
                            where.eq("Code_", pcode);
                        }
                    })
                    .isPresentThrow(() -> new WorkingException(Lang.as("部门名称 %s 已经存在！"), deptName))
                    .orElseInsert(entity -> {
                        entity.setCorpNo_(this.getCorpNo());
                        entity.setCode_(deptCode);
                        entity.setName_(deptName);
                        entity.setAmount_(0.0D);
                        entity.setDisable_(false);
                        entity.setDepute_(depute);
                        entity.setRemark_(remark);
                    });
            // The fpl_dept row is keyed by the new code; an existing one aborts the whole
            // transaction.
            EntityOne.open(this, FplDeptEntity.class, deptCode)
                    .isPresentThrow(() -> new WorkingException(Lang.as("部门名称 %s 已经存在！"), deptName))
                    .orElseInsert(entity -> {
                        entity.setDeptCode_(deptCode);
                        entity.setFleet_(headIn.getBoolean("fleet_"));
                        // affiliated_type_ is stored only for fleet departments and only when the
                        // caller supplied it.
                        if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                            entity.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                        }
                    });
            dataOut.head().setValue("code_", code);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    @Description("修改部门基本资料")
    @DataValidates({@DataValidate(value = "Code_", name = "部门代码"),
            @DataValidate(value = "Name_", name = "部门名称")})
    @Operators({"update"})
    public boolean modify() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String deptCode = headIn.getString("Code_");
            boolean depute = headIn.getBoolean("Depute_");
            // Both the dept and fpl_dept rows must exist, or a WorkingException is thrown before
            // commit.
            EntityOne.open(this, DeptEntity.class, deptCode)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("部门代码  %s 不存在！"), deptCode)))
                    .update(item -> {
                        if (headIn.hasValue("Name_")) {
                            item.setName_(headIn.getString("Name_"));
                            // A name change drops the cached department name for this code so
                            // later reads see the new name.
                            MemoryBuffer.delete(BufferType.getDeptName, this.getCorpNo(), item.getCode_());
                        }
                        if (headIn.hasValue("Amount_")) {
                            item.setAmount_(headIn.getDouble("Amount_"));
                        }
                        if (headIn.hasValue("Disable_")) {

                            item.setDisable_(headIn.getBoolean("Disable_"));
                        }
                        // Remark_ and Depute_ are always written, so a caller that omits them
                        // clears the remark and resets Depute_ to false.
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setDepute_(depute);
                    });
            EntityOne.open(this, FplDeptEntity.class, deptCode)
                    .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("部门代码  %s 不存在！"), deptCode)))
                    .update(item -> {
                        // Contacts, phone and fleet flag are likewise always overwritten;
                        // affiliated_type_ changes only for fleet departments that send it.
                        item.setContacts_(headIn.getString("contacts_"));
                        item.setPhoneNum_(headIn.getString("phone_num_"));
                        item.setFleet_(headIn.getBoolean("fleet_"));
                        if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                            item.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                        }
                    });
            tx.commit();
            return true;
        }
    }

    @Description("部门详细资料")
    @DataValidate(value = "Code_", name = "部门代码")
    public boolean downloadSingle() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");

        // A missing dept row is an error, but the fpl_dept row is optional; disableStorage keeps
        // both data sets as read-only copies.
        DataSet data1 = EntityOne.open(this, DeptEntity.class, code)
                .isEmptyThrow(() -> new WorkingException(Lang.as("部门基本资料不存在")))
                .dataSet()
                .disableStorage();
        DataSet data2 = EntityOne.open(this, FplDeptEntity.class, code)
                .dataSet()
                .disableStorage();

        DataRow current = data1.current();
        // The fleet_ flag is merged into the dept row before it is copied to the output head, so
        // the output head holds both.
        if (!data2.eof()) {
            current.setValue("fleet_", data2.getBoolean("fleet_"));
        }
        this.dataOut().head().copyValues(current);

        return true;
    }


    //递增，生成部门编号
    public String getNewDeptCode(String pCode) throws WorkingException {
        // Starts at 1000 so the first child gets suffix 1001 whenever the maximum code's suffix
        // cannot be read as a number.
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        // Only codes exactly one level below pCode are considered, so deeper descendants do not
        // affect the next suffix.
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and len(Code_)=%d", this.getCorpNo(), quoteText(pCode),
                aLen + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            // Takes the final four characters of the largest sibling code as a number: with max
            // child "100100011003" the suffix is 1003, and the new code is "100100011004".
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 4 + 1, 4), 1000);
        }

        // Suffix 9999 is the last allowed value, so generation fails once a sibling already uses
        // 9999.
        if (maxCode > 9998) {
            throw new WorkingException(Lang.as("部门编码太多，生成失败！"));
        }

        String deptCode = pCode + Utils.intToStr(maxCode + 1);
        // Example: a 25-character parent plus a 4-digit suffix gives 29 characters and is
        // rejected.
        if (deptCode.length() > 28) {
            throw new WorkingException(Lang.as("部门编码长度超过28位，生成失败！"));
        }
        return deptCode;
    }

    /**
     * Returns the code of the first department with this name, creating a new enabled row with
     * audit fields first when none exists.
     */
    public static String getDeptCode(CustomService owner, String deptName) throws ServiceExecuteException, WorkingException {
        if ("".equals(deptName)) {
            throw new WorkingException(Lang.as("部门名称不允许为空！"));
        }

        MysqlQuery cdsTmp = new MysqlQuery(owner);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Name_='%s'", "dept", owner.getCorpNo(),
                quoteText(deptName));
        cdsTmp.open();
        if (cdsTmp.eof()) {

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", owner.getCorpNo());
            cdsTmp.setValue("Code_", AdminTools.getDeptCodeByName(owner, deptName));
            cdsTmp.setValue("Name_", deptName);
            cdsTmp.setValue("Amount_", 0D);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("UpdateUser_", owner.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppUser_", owner.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
        // After post the query is positioned on the appended row, so the new code is returned in
        // the create case.
        return cdsTmp.getString("Code_");
    }

    public IStatus searchDept(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        // Local rows are the direct children of DeptCode_, one level (four characters) deeper,
        // tagged type=true.
        String deptCode = headIn.getString("DeptCode_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%'", this.getCorpNo(), quoteText(deptCode));
        cdsTmp.add("and length(Code_)=%d", deptCode.length() + 4);
        cdsTmp.open();
        for (DataRow curr : cdsTmp) {
            dataOut.append().copyRecord(curr, "Name_", "Code_");
            dataOut.setValue("type", true);
        }
        // The input head is modified with the corporation before it is sent to the remote search,
        // whose rows are appended after the local ones with type=false.
        headIn.setValue("CorpNo_", this.getCorpNo());
        DataSet ds = CspServer.target(ApiUserInfo.class).searchDept(this, headIn.toDataSet());
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }
        for (DataRow curr : ds) {
            dataOut.append().copyRecord(curr);
            dataOut.setValue("type", false);
        }
        return success();
    }

    public IStatus searchStaff(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");

        if ("".equals(deptCode)) {
            // An empty department code defaults to the fixed code "1005".
            deptCode = "1005";
        }

        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("DeptCode_", deptCode);
        DataSet cdsTmp = CspServer.target(ApiUserInfo.class).searchStaff(this, headIn.toDataSet());
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }

        while (cdsTmp.fetch()) {
            String dept = cdsTmp.getString("DeptCode_");
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            StringBuffer deptNavigation = new StringBuffer(Lang.as("总公司"));
            // Builds a path label from a root label and the name of each ancestor, taking prefixes
            // of 8, 12, 16 and so on characters: a 12-character code yields two segments.
            for (int codeLength = 8; codeLength <= dept.length(); codeLength += 4) {
                deptNavigation.append(">");
                String deptCode2 = dept.substring(0, codeLength);
                var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode2);
                deptNavigation.append(deptName);
            }
            // The path replaces DeptName_ on the remote row before the row is copied to the
            // output.
            cdsTmp.setValue("DeptName_", deptNavigation);
            dataOut.append().copyRecord(cdsTmp.current());
        }
        return success();
    }

    public IStatus searchSubordinate(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException, ServiceExecuteException, UserNotFindException {
        DataRow headIn = dataIn.head();
        // The caller's own department is the starting point; an unknown user raises
        // UserNotFindException.
        String deptCode = this.userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode())).getDeptCode_();
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("CorpNo_", this.getCorpNo());
        DataSet cdsUser = CspServer.target(ApiUserInfo.class).searchAllDept(this, headIn.toDataSet());
        if (cdsUser.isFail())
            throw new WorkingException(cdsUser.message());
        dataOut.appendDataSet(cdsUser);
        return success();
    }

    // 取得部门和人力共用列表
    public IStatus getDeptAndHRList(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct p.DeptCode_,d.Name_ from %s p", "p_hr");
        ds.add("inner join %s d on p.CorpNo_=d.CorpNo_ and p.DeptCode_=d.Code_", "dept");
        // Lists each enabled department that has at least one staff row with WorkStatus_ = 1, once
        // per department code.
        ds.add("where p.CorpNo_='%s' and p.WorkStatus_=1 and d.Disable_=0", this.getCorpNo());
        ds.open();
        dataOut.appendDataSet(ds);
        return success();
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside a quoted SQL literal, e.g.
     * O'Neil becomes O''Neil; null becomes an empty string.
     */
    private static String quoteText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Rewrites DeptCode_ in three tables for this corporation in a single batch so they all point
     * at the new code.
     */
    private void replaceDeptCode(String oldDeptCode, String newDeptCode) {
        oldDeptCode = quoteText(oldDeptCode);
        newDeptCode = quoteText(newDeptCode);
        BatchScript bs = new BatchScript(this);
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranD2H", newDeptCode,
                this.getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "APDeptH", newDeptCode,
                this.getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranC2H", newDeptCode,
                this.getCorpNo(), oldDeptCode);
        bs.exec();
    }

    @Description("通过名称查询部门是否存在")
    @DataValidate(value = "Name_",name = "部门名称")
    public DataSet searchName(IHandle handle, DataRow headIn) {
        // Returns the first department with this name, or an empty data set; disableStorage makes
        // it a read-only copy.
        return EntityOne.open(this, DeptEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("Name_",headIn.getString("Name_"));
        }).dataSet()
                .disableStorage()
                .setState(1);
    }

    @Description("增加部门,导入专用")
    @DataValidate(value = "Name_",name = "部门名称")
    public DataSet appendDept(IHandle handle,DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            String deptName = headIn.getString("Name_").trim();
            String remark = headIn.getString("Remark_").trim();
            boolean depute = headIn.getBoolean("Depute_");
            String pcode = headIn.getString("PCode_").trim();
            String code = "";

            if ("".equals(pcode)) {
                // 查找部门ID
                code = AdminTools.getDeptCodeByName(this, deptName);
            } else {
                code = this.getNewDeptCode(pcode);
            }
            String deptCode = code;
            // Same existence rule as append: an existing name (and Code_ equal to the parent code
            // when PCode_ is sent) aborts the import of this department.
            EntityOne.open(this, DeptEntity.class,
                    (Consumer<SqlWhere>) where -> {
                        where.eq("Name_", deptName);
                        if (headIn.hasValue("PCode_")) {
                            where.eq("Code_", pcode);
                        }
                    })
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("部门名称已经存在！"), deptName)))
                    .orElseInsert(entity -> {
                        entity.setCorpNo_(handle.getCorpNo());
                        entity.setCode_(deptCode);
                        entity.setName_(deptName);
                        entity.setAmount_(0.0D);
                        entity.setDisable_(false);
                        entity.setDepute_(depute);
                        entity.setRemark_(remark);
                    });
            EntityOne.open(handle, FplDeptEntity.class, deptCode)
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("部门名称已经存在！"), deptName)))
                    .orElseInsert(entity -> {
                        entity.setDeptCode_(deptCode);
                        entity.setFleet_(headIn.getBoolean("fleet_"));
                        if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                            entity.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                        }
                    });
            // The code is written to an appended record, so callers read it from the body of the
            // data set.
            dataOut.append();
            dataOut.setValue("code_", code);
            tx.commit();
        }
        return dataOut.setState(1);
    }
}

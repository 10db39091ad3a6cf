/*
 * Serves fleet-captain data for several caller roles. It covers role-filtered captain lists with
 * driver and owner counts, captain-to-owner relation binding and unbinding, captain-to-driver
 * binding lookups, certification with a bank-card three-element check, and reports comparing a
 * group corp's captains with its subsidiary corps. Reads go through MysqlQuery or
 * EntityOne/EntityMany/EntityQuery against p_car_captain_info, p_captain_owner_relation,
 * p_captain_driver_binding, p_driver_info and p_accessory, scoped mostly by handle.getCorpNo().
 * The multi-step writes run inside a Transaction and reach commit only after their dependent steps
 * (relation log, supplier and customer sync, attachment upload) have returned. The three-element
 * check is skipped whenever serverConfig.isServerDevelop() is true, and two plugin interfaces let
 * other modules react to certificate saves, file uploads and captain code changes.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainBaseHeadInEntity;
import com.sytenix.npl.entity.CaptainCarBindingEntity;
import com.sytenix.npl.entity.CaptainDriverBindingEntity;
import com.sytenix.npl.entity.CaptainOwnerRelationEntity;
import com.sytenix.npl.entity.CaptainRelationLogEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.OwnerInfoEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.utils.BankThreeElements;
import com.sytenix.npl.utils.RelationOperateEnum;
import com.sytenix.npl.utils.ResourceAuthUtils;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.other.passport.RolePassport;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.admin.utils.PyIme;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.my.utils.sender.AbstractMessageSender;
import site.obvoro.common.my.utils.sender.MVDefaultSender;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.sign.ApiServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.ScmServices;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.driver.ApiDriverInfoSearch;
import site.obvoro.fpl.api.captain.ApiCarCaptain;

/**
 * Spring service bean implementing IService and ApiCarCaptain. Every public service method
 * receives the IHandle that supplies the caller's corp number, user code and role. Results signal
 * success through setState(1) or setOk().
 */
@Component
public class SvrCarCaptain implements IService, ApiCarCaptain {

    /**
     * Used only to record notification sends that failed; those failures are logged instead of
     * being rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrCarCaptain.class);
    /**
     * isServerDevelop() gates every three-element bank check and the bank lookup. On a development
     * server saveCaptainCertificate treats the captain as certified.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Corp cache that supplies short names and enabled status by corp number for
     * getAllPlatformCaptain and for the three group/subsidiary comparison reports.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Standalone entry point that hands this class to ServiceSign.buildSourceCode and does nothing
     * else.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCarCaptain.class);
    }
    
    /**
     * Lists captains of the caller's corp, and the result shape depends on the role from
     * RolePassport. A 货主 caller sees only captains related to them through
     * p_captain_owner_relation, together with the relation's status_ and create_time_. A 车队长
     * caller sees only their own row, and any other role sees every captain of the corp.
     * Non-captain callers also get a number column of bound drivers. Callers that are neither 货主
     * nor 车队长 also get bind_number_, the count of bound owners.
     */
    @Description("查询车队长列表")
    public DataSet search(IHandle handle, DataRow headIn) {
        RolePassport.RoleEnum role = RolePassport.getRole(handle);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.*");

        // The inner join drops captains without a relation row. Combined with the owner condition
        // below, an owner sees captains with any relation status unless status_ is sent.
        if (role == RolePassport.RoleEnum.货主) {
            query.add(",r.status_,r.create_time_ from %s ci", "p_car_captain_info");
            query.add("inner join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        } else {
            query.add(" from %s ci", "p_car_captain_info");
        }
        SqlWhere where = query.addWhere();
        where.eq("ci.corp_no_", handle.getCorpNo());
        if (role == RolePassport.RoleEnum.货主) {
            where.eq("r.owner_user_code_", handle.getUserCode());
        }
        if (role == RolePassport.RoleEnum.车队长) {
            where.eq("ci.captain_user_code_", handle.getUserCode());
        }
        // status_ filters the relation row, so it applies only when the join above exists, which
        // is the 货主 case.
        if (role == RolePassport.RoleEnum.货主 && headIn.hasValue("status_")) {
            where.eq("r.status_", headIn.getInt("status_"));
        }

        // Name and phone filters are trimmed substring matches (LinkOptionEnum.All); the free-text
        // SearchText_ below is not trimmed.
        if (headIn.hasValue("captain_name_")) {
            where.like("ci.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("captain_phone_")) {
            where.like("ci.captain_phone_", headIn.getString("captain_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        // Without an explicit captain_status_ only 生效 captains are returned. Other statuses appear
        // only when the caller asks for their value.
        if (headIn.hasValue("captain_status_")) {
            where.eq("ci.captain_status_", headIn.getInt("captain_status_"));
        } else {
            where.eq("ci.captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        }
        if (headIn.hasValue("register_status_")) {
            where.eq("ci.register_status_", headIn.getInt("register_status_"));
        }
        if (headIn.hasValue("captain_type_")) {
            where.eq("ci.captain_type_", headIn.getInt("captain_type_"));
        }
        // SearchText_ is ANDed as one grouped condition that matches either name or phone. For
        // example, SearchText_ 138 keeps captains whose name or phone contains 138.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("ci.captain_name_", searchText, SqlWhere.LinkOptionEnum.All).or().like("ci.captain_phone_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        
        where.build();

        // MaxRecord_ caps the row count only when it is numeric; anything else, including absence,
        // falls back to 100.
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }
        // Newest captains come first, so the 100-row default keeps the most recently created ones.
        query.add("order by ci.create_time_ desc");
        // The query is opened read-only with storage disabled, so the number and bind_number_
        // values set below only decorate the returned rows.
        query.openReadonly().disableStorage();
        
        // Callers that pass isResourceAuth true get the list without the ResourceAuthUtils hook.
        // Every other call runs the hook on captain_user_code_ after the query is open.
        if (!headIn.getBoolean("isResourceAuth")) {
            ResourceAuthUtils.hookUnauthorizedCaptain(handle, query, "captain_user_code_");
        }

        // 若非车队长本人查询车队长名下司机数
        if (RolePassport.RoleEnum.车队长 != role) {
            // Counts bound drivers per captain. The inner join with p_driver_info means a binding
            // counts only if the driver also has a driver record in the same corp.
            MysqlQuery driverQuery = new MysqlQuery(handle);
            driverQuery.add("select captain_user_code_,count(1) as number from %s pdb", "p_captain_driver_binding");
            driverQuery.add("inner join %s pdi on pdb.corp_no_ = pdi.corp_no_ and pdb.driver_user_code_ = pdi.driver_user_code_ ", "p_driver_info");
            driverQuery.addWhere().eq("pdb.corp_no_", handle.getCorpNo()).eq("pdb.binding_status_", BindingStatus.已绑定).build();
            driverQuery.add("group by pdb.captain_user_code_");
            driverQuery.openReadonly();
            // Each result row starts with number 0 and takes the grouped count when one exists.
            // For example, a captain with three bound drivers gets 3, and one with none keeps 0.
            while (query.fetch()) {
                query.setValue("number", 0);
                if (driverQuery.locate("captain_user_code_", query.getString("captain_user_code_"))) {
                    query.setValue("number", driverQuery.getString("number"));
                }
            }
        }

        // 非货主、非车队长查看 -> 查询绑定货主数
        if (RolePassport.RoleEnum.货主 != role && RolePassport.RoleEnum.车队长 != role) {
            // Counts 已绑定 relations per captain. The map lookup below falls back to "0" for
            // captains with no bound owner.
            MysqlQuery driverQuery = new MysqlQuery(handle);
            driverQuery.add("select captain_user_code_,count(1) as bind_number_ from %s", "p_captain_owner_relation");
            driverQuery.addWhere().eq("corp_no_", handle.getCorpNo()).eq("status_", CaptainOwnerRelationEntity.Status.已绑定).build();
            driverQuery.add("group by captain_user_code_");
            driverQuery.openReadonly();
            Map<String, String> map = driverQuery.toMap("captain_user_code_", "bind_number_");
            // Rewinds first, because the driver-count loop above, which always runs in this
            // branch, has already walked to the end of the rows.
            query.first();
            while (query.fetch()) {
                query.setValue("bind_number_", map.getOrDefault(query.getString("captain_user_code_"), "0"));
            }
        }
        return query.setState(1);
    }

    /**
     * Looks up 生效 captains by exact name and phone. The where clause has no corp_no_ condition, so
     * matches from any corp are returned. Each row is tagged with whether the driver is already
     * bound to it. A row is then removed when its corp is a subsidiary under an enabled
     * business-center group, when the driver has no driver record in that corp, or when the corp
     * is not enabled. Surviving rows gain driver_no_ and corp_name_.
     */
    @Description("用于司机之家根据车队长姓名手机号精准查询全平台车队长，仅限于司机使用")
    @DataValidates({
            @DataValidate(value = "captain_phone_", name = "车队长手机号", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空")
    })
    public DataSet getAllPlatformCaptain(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();

        String mobile = headIn.getString("captain_phone_");

        // The phone must be numeric and at least 11 characters long; longer digit strings pass
        // these two checks.
        if (!Utils.isNumeric(mobile)) {
            return new DataSet().setMessage(Lang.as("请输入正确的手机号码"));
        }
        if (mobile.length() < 11) {
            return new DataSet().setMessage(Lang.as("请输入11位数的手机号"));
        }

        // 若存在司机编号，表明是司机端查询车队长
        String driverUserCode = headIn.hasValue("driver_user_code_") ? headIn.getString("driver_user_code_") : handle.getUserCode();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        where.eq("captain_name_", headIn.getString("captain_name_")).eq("captain_phone_", headIn.getString("captain_phone_").trim());
        // captain_type_ narrows the match only when it is sent, and it is compared as a trimmed
        // string.
        if (!Utils.isEmpty(headIn.getString("captain_type_"))) {
            where.eq("captain_type_", headIn.getString("captain_type_").trim());
        }
        where.eq("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
        where.build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        // When nothing matches, the empty result is returned as success rather than as an error
        // message.
        if (query.eof()) {
            return query.setOk();
        }

        // 查询司机已绑定的车队长
        DataSet bindSet = EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class, w -> w.eq("driver_user_code_", driverUserCode).eq("binding_status_", BindingStatus.已绑定.ordinal()));
        // bindSet holds the bound captains of driverUserCode, which is the passed
        // driver_user_code_ or else the caller. Each captain row is matched on corp_no_ plus
        // captain_user_code_ and gets binding_status_ as the ordinal of 已绑定 or 未绑定.
        query.first();
        while (query.fetch()) {
            // 若该司机已绑定当前车队长，则将绑定状态，标识为已绑定
            if (bindSet.locate("corp_no_;captain_user_code_", query.getString("corp_no_"), query.getValue("captain_user_code_"))) {
                query.setValue("binding_status_", BindingStatus.已绑定.ordinal());
            } else {
                query.setValue("binding_status_", BindingStatus.未绑定.ordinal());
            }
        }
        // 查询司机在各账套的司机编号
        MysqlQuery driverQuery = new MysqlQuery(handle);
        // Loads the driver's driver_no_ in every corp where the driver has a driver record. A corp
        // without such a record cannot offer the captain, so its rows are deleted below.
        driverQuery.add("select driver_no_,corp_no_ from %s", "p_driver_info");
        SqlWhere driverWhere = driverQuery.addWhere();
        driverWhere.eq("driver_user_code_", driverUserCode);
        driverWhere.build();

        driverQuery.openReadonly();

        // Both option beans are read per corp inside the loop. MyGroupCorpNo gives a corp's group
        // corp, and EnableBusiCenterMode gives that group's mode value.
        MyGroupCorpNo bean = Application.getBean(MyGroupCorpNo.class);
        EnableBusiCenterMode bean2 = Application.getBean(EnableBusiCenterMode.class);

        // Second pass from the top, since the binding-status loop ended at the last row.
        query.first();
        while (query.fetch()) {
            String corpNo = query.getString("corp_no_");
            // 支持业务中心化，若账套所属集团开启了业务中心化，子账套的车队长不可见
            String groupCorpNo = bean.getOtherValue(handle, corpNo);
            // A row is dropped only when its corp belongs to a different group corp and that
            // group's mode is "on". A group corp itself, or a corp with no group, is kept.
            if (!Utils.isEmpty(groupCorpNo) && !groupCorpNo.equals(corpNo)) {
                if ("on".equals(bean2.getOtherValue(handle, groupCorpNo))) {
                    // continue skips the driver lookup because the row is already gone.
                    query.delete();
                    continue;
                }
            }

            if (driverQuery.locate("corp_no_", corpNo)) {
                query.setValue("driver_no_", driverQuery.getString("driver_no_"));

                // The corp must be in ourInfoList with status 已启用. Otherwise the row is removed
                // even though the driver has a record there.
                Optional<OurInfoEntity> optional = ourInfoList.get(corpNo);
                if (optional.isPresent() && optional.get().getStatus_().intValue() == OurInfoEntity.CorpStatus.已启用.ordinal()) {
                    query.setValue("corp_name_", optional.get().getShortName_());
                } else {
                    query.delete();
                }
            } else {
                query.delete();
            }
        }
        return query.setOk();
    }

    /**
     * Lists drivers of the caller's corp that are 已绑定 to the captain in captain_user_code_. It
     * inner-joins p_driver_info with p_captain_driver_binding on corp and driver code, with an
     * optional trimmed name filter and the usual MaxRecord_ cap of 100 by default.
     */
    @Description("获取当前货主绑定司机列表信息")
    public DataSet searchDriverBind(IHandle handle, DataRow headIn) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.* from %s d", "p_driver_info");
        query.add("inner join %s cb on d.corp_no_=cb.corp_no_ and d.driver_user_code_=cb.driver_user_code_ ", "p_captain_driver_binding");
        SqlWhere where = query.addWhere();
        where.eq("d.corp_no_", handle.getCorpNo());
        where.eq("cb.captain_user_code_", headIn.getString("captain_user_code_"));
        where.eq("cb.binding_status_", BindingStatus.已绑定);
        if (headIn.hasValue("name_")) {
            where.like("d.name_", headIn.getString("name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("binding_status_")) {
            where.eq("binding_status_", headIn.getString("binding_status_"));
        }
        where.build();
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Reads one captain through FplServices.SvrCarCaptainBase.search and enriches the row. When
     * sup_code_ is set, the supplier's names, contact, mobile, address and type come from
     * ScmServices.TAppSupInfo.Download. When fleet_num_code_ is set, fleet_num_name_ comes from
     * the DeptEntity with that code. A failed search or supplier call returns a DataSet that holds
     * only the message. An empty search result reports the captain as missing or not visible.
     */
    @Description("根据编号查询车队长信息")
    @DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String captainUser = headIn.getString("captain_user_code_");
        ServiceSign searchCall = FplServices.SvrCarCaptainBase.search.callLocal(handle, DataRow.of("captain_user_code_", captainUser));
        if (searchCall.isFail()) {
            return new DataSet().setMessage(searchCall.message());
        }
        // Storage is disabled so the supplier and department values written below stay on the
        // returned data.
        DataSet dataOut = searchCall.dataOut().disableStorage();
        if (dataOut.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("账号：%s 车队长信息不存在或您没权限查看"), captainUser));
        }
        // Only the current row is inspected, and the supplier and department fields are written
        // onto that same row.
        DataRow current = dataOut.current();
        if (current.hasValue("sup_code_")) {
            ServiceSign supSvr = ScmServices.TAppSupInfo.Download.callLocal(handle, DataRow.of("Code_", current.getString("sup_code_")));
            if (supSvr.isFail()) {
                return new DataSet().setMessage(String.format(Lang.as("查询供应商资料失败 %s"), supSvr.message()));
            }
            DataSet supSet = supSvr.dataOut();
            dataOut.setValue("ShortName_", supSet.getString("ShortName_")).setValue("Name_", supSet.getString("Name_"))
                    .setValue("Contact_", supSet.getString("Contact_")).setValue("Mobile_", supSet.getString("Mobile_"))
                    .setValue("Address_", supSet.getString("Address_")).setValue("SupType_", supSet.getInt("SupType_"));
        }
        if (current.hasValue("fleet_num_code_")) {
            // A missing department leaves fleet_num_name_ unset instead of failing the call.
            EntityOne<DeptEntity> deptOne = EntityOne.open(handle, DeptEntity.class, current.getString("fleet_num_code_"));
            if (deptOne.isPresent()) {
                dataOut.setValue("fleet_num_name_", deptOne.get().getName_());
            }
        }
        return dataOut.setOk();
    }

    /**
     * Overwrites the identity, bank and invoice fields of an existing captain from headIn. A
     * captain who is already 已认证 must pass the three-element check again (outside development)
     * before anything is written. payment_type_ and sup_code_ are written only when sent, so
     * leaving them out keeps the stored values.
     */
    @Description("修改车队长信息")
    @DataValidates({@DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "车队长手机号", message = "%s 不能为空"),})
    public DataSet modify(IHandle handle, DataRow headIn) throws Exception {

        // isEmptyThrow raises DataQueryException when no captain has this code, so every later
        // get() sees a row.
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class, headIn.getString("captain_user_code_")).isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到车队长信息")));

        // 已认证的车队长修改信息时需重新进行三元素校验
        if (captainOne.get().getRegister_status_() == CarCaptainInfoEntity.RegisterStatus.已认证 && !serverConfig.isServerDevelop()) {
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();
            boolean pass = false;
            // The DataValidateException thrown for a false result is caught by the catch below and
            // rethrown with the reason prefix. A mismatch and a check error therefore surface
            // through the same path.
            try {
                pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!pass) {
                    throw new DataValidateException(Lang.as("姓名、身份证、银行卡号三元素校验失败"));
                }
            } catch (Exception e1) {
                throw new DataValidateException(Lang.as("三元素校验失败,原因:") + e1.getMessage());
            }
        }

        // Any payment_type_ value requires sup_code_ here; saveCaptainCertificate asks for a
        // supplier only with 企业收款.
        if (headIn.hasValue("payment_type_") && !headIn.hasValue("sup_code_")) {
            throw new DataValidateException(Lang.as("开启企业收款需要选择供应商"));
        }

        // The lambda edits the loaded entity, and dataSet() returns the saved row as the service
        // result.
        return captainOne.update(item -> {
            item.setCaptain_name_(headIn.getString("captain_name_"));
            item.setIdentity_card_(headIn.getString("identity_card_"));
            item.setIdentity_address_(headIn.getString("identity_address_"));
            item.setValid_start_(headIn.getDatetime("valid_start_"));
            item.setValid_end_(headIn.getDatetime("valid_end_"));
            item.setBank_card_(headIn.getString("bank_card_"));
            item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
            item.setBank_area1_(headIn.getString("bank_area1_"));
            item.setBank_area2_(headIn.getString("bank_area2_"));
            item.setBank_name_(headIn.getString("bank_name_"));
            item.setBank_gateways_(headIn.getString("bank_gateways_"));
            item.setBank_phone_(headIn.getString("bank_phone_"));
            item.setIs_invoice_apply_(headIn.getBoolean("is_invoice_apply_"));

            if (headIn.hasValue("payment_type_")) {
                item.setPayment_type_((CarCaptainInfoEntity.PaymentType) headIn.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class));
            }
            if (headIn.hasValue("sup_code_")) {
                item.setSup_code_(headIn.getString("sup_code_"));
            }
        }).dataSet().setOk();
    }

    /**
     * Saves a captain's certificate and bank details and decides register_status_. Name, identity
     * card, bank card and bank province/city each come from headIn when sent, and otherwise from
     * the stored captain. Outside development the bank branch is looked up and the three-element
     * check runs; in development the captain counts as certified. The record is written through
     * SvrCarCaptainModify and the three attachment types are re-uploaded, all in one transaction.
     * The plugin hook runs after commit.
     */
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    @Description("根据车队长修改车队长证件信息")
    public DataSet saveCaptainCertificate(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {

        // The plugin is fetched once and passed to every uploadFiles call and to the post-commit
        // hook, so all of them see the same implementation or none.
        Optional<Plugin_SvrCarCaptain_saveCaptainCertificate> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrCarCaptain_saveCaptainCertificate.class);
        String captainUserCode = headIn.getString("captain_user_code_");
        // 构建校验数据
        CarCaptainInfoEntity infoEntity = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("车队长 %s 不存在"),
                captainUserCode))).get();
        // The stored values act as defaults, so a partial request still checks the full
        // combination. For example, a request with only a new bank_card_ is checked against the
        // stored name and identity card.
        String bankCard = infoEntity.getBank_card_();
        String province = infoEntity.getBank_area1_();
        String city = infoEntity.getBank_area2_();
        String cardHolder = infoEntity.getCaptain_name_();
        String idcard = infoEntity.getIdentity_card_();

        if (headIn.hasValue("bank_card_")) {
            bankCard = headIn.getString("bank_card_");
        }
        if (headIn.hasValue("bank_area1_")) {
            province = headIn.getString("bank_area1_");
        }
        if (headIn.hasValue("bank_area2_")) {
            city = headIn.getString("bank_area2_");
        }
        // Name and identity card are trimmed here, but the bank fields are not.
        if (headIn.hasValue("captain_name_")) {
            cardHolder = headIn.getString("captain_name_").trim();

        }
        if (headIn.hasValue("identity_card_")) {
            idcard = headIn.getString("identity_card_").trim();
        }
        // An empty DataSet means no bank lookup took place, and its eof() below skips copying
        // cnaps and the bank name.
        DataSet dataSet = new DataSet();

        // The bank lookup needs card, province and city all non-empty. A failure throws with the
        // service message, or with a fixed message when that message is empty.
        if (!serverConfig.isServerDevelop() && !Utils.isEmpty(bankCard) && !Utils.isEmpty(province) && !Utils.isEmpty(city)) {
            // 根据银行卡号、省、市查询银行信息
            ServiceSign bankSign = ApiServices.SvrQueryBankByCard.execute.callLocal(handle, DataRow.of("bank_card_", bankCard, "area1_", province, "area2_", city));
            if (bankSign.isFail()) {
                throw new DataQueryException(!Utils.isEmpty(bankSign.message()) ? bankSign.message() : "根据银行卡、省、市查询银行卡信息出错!");
            }
            dataSet = bankSign.dataOut();
        }

        boolean register = false;
        String msg = Lang.as("保存成功");

        // 三元素校验
        boolean isDev = serverConfig.isServerDevelop();
        // register stays false whenever any of the five values is empty. An incomplete certificate
        // therefore saves as 未认证 unless the server is in development.
        if (!isDev && !Utils.isEmpty(cardHolder) && !Utils.isEmpty(idcard)
                && !Utils.isEmpty(bankCard) && !Utils.isEmpty(province) && !Utils.isEmpty(city)) {
            try {
                // A false result only changes msg, so a mismatch does not throw here unless the
                // stored captain is already certified (checked below). An exception from the check
                // is replaced by one that names the holder, identity card and bank card values.
                register = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!register) {
                    msg = Lang.as("姓名、身份证、银行卡号三元素校验失败");
                }
            } catch (Exception e1) {
                throw new DataValidateException(String.format(Lang.as("三元素校验失败：%s %s %s "), cardHolder, idcard, bankCard));
            }
        }

        // Development servers always certify, regardless of the inputs or of the check above.
        if (isDev) {
            register = true;
        }
        // A certified captain cannot be saved into an uncertified state, because a failed or
        // skipped check throws instead. For example, stored 已认证 plus a new bank_card_ that fails
        // the check aborts before the transaction opens.
        if (!register && infoEntity.getRegister_status_() == CarCaptainInfoEntity.RegisterStatus.已认证) {
            throw new DataValidateException(Lang.as("保存失败：姓名、身份证、银行卡号三元素校验失败"));
        }

        // Only 企业收款 requires sup_code_ here.
        if (headIn.hasValue("payment_type_") && headIn.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class) == CarCaptainInfoEntity.PaymentType.企业收款
                && !headIn.hasValue("sup_code_")) {
            throw new DataValidateException(Lang.as("开启企业收款需要选择供应商"));
        }

        // This message applies when bank_card_ is sent and neither province nor city is. Sending
        // just one of them keeps the default message.
        if (headIn.hasValue("bank_card_") && !headIn.hasValue("bank_area1_") && !headIn.hasValue("bank_area2_")) {
            msg = Lang.as("保存成功，请填写银行卡所属省市完成车队长认证");
        }

        // The decided values are written into headIn itself. The row passed to SvrCarCaptainModify
        // therefore carries the new register_status_, the 人工转账 payment method and 生效 status.
        try (Transaction tx = new Transaction(handle)) {
            if (register) {
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证);
            } else {
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.未认证);
            }
            headIn.setValue("payment_method_", CarCaptainInfoEntity.PaymentMethod.人工转账);
            headIn.setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            // The literal 长期 in valid_end_ is replaced by valid_start_ plus 99 years; a start in
            // year Y ends in year Y+99.
            if (headIn.hasValue("valid_end_") && Lang.as("长期").equals(headIn.getString("valid_end_").trim())) {
                headIn.setValue("valid_end_", headIn.getDatetime("valid_start_").inc(Datetime.DateType.Year, 99));
            }
            // 支行
            if (!dataSet.eof()) {
                // cnaps and name from the bank lookup override the bank_cnaps_ and bank_gateways_
                // sent by the client, but only when they are non-empty.
                if (!Utils.isEmpty(dataSet.getString("cnaps"))) {
                    headIn.setValue("bank_cnaps_", dataSet.getString("cnaps"));
                }

                // 银行
                if (!Utils.isEmpty(dataSet.getString("name"))) {
                    headIn.setValue("bank_gateways_", dataSet.getString("name"));
                }
            }

            // SvrCarCaptainModify receives a DataSet built from headIn. Its failure message is
            // rethrown, which leaves the try block before commit.
            DataSet captainDataSet = SpringBean.get(SvrCarCaptainModify.class).execute(handle, headIn.toDataSet());
            if (captainDataSet.isFail()) {
                throw new ServiceExecuteException(captainDataSet.message());
            }

            // 将客服自助上传图片上传至图片管理
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.身份证.ordinal(), pluginsOne);
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.身份证反面.ordinal(), pluginsOne);
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.银行卡.ordinal(), pluginsOne);

            // Commit comes after the three uploadFiles calls (身份证, 身份证反面, 银行卡), so a failed delete
            // or append in any of them throws before commit.
            tx.commit();
            // The hook receives infoEntity as it was loaded at the start of this method, not the
            // values just saved. It runs after commit.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().saveCaptainCertificate_sync(handle, captainUserCode, infoEntity);
            }
            // Returns the modify result with msg, which reports success, a check mismatch, or a
            // missing bank province and city.
            return captainDataSet.setMessage(msg).setState(1);
        }
    }

    /**
     * Replaces one attachment type for a captain, using headIn fields suffixed with the type
     * ordinal. For objType n it reads uid_n and objCode_n to delete the old file, and object_id_n
     * to find the new upload in MongoDB. The new file is appended through SvrEnclosureBase.append
     * and passed to the plugin, and only then marked final_ in Mongo. Nothing is appended when
     * object_id_n is empty.
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String captainNo, int objType, Optional<Plugin_SvrCarCaptain_saveCaptainCertificate> pluginsOne) throws DataValidateException, DataQueryException {
        DataSet dataIn = new DataSet();
        DataRow fileRow = new DataRow();
        Document doc = null;
        MongoCollection<Document> collection = null;
        fileRow.setValue("obj_code_", captainNo);
        // fileRow holds the fields shared by every attachment row of a captain: the owner code and
        // the 车队长 type.
        fileRow.setValue("type_", PAccessorysEntity.Type.车队长);

        // For example, objType 1 reads uid_1 and object_id_1 from headIn.
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);
        // 如果修改了图片，则删除原来的图片
        if (!Utils.isEmpty(headIn.getString(uidField))) {
            // The old attachment is deleted whenever uid_n is sent, even if no new object_id_n
            // follows. A delete failure aborts with the service's message.
            String objCodeField = String.format("objCode_%s", objType);
            ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle, DataRow.of("UID_", headIn.getString(uidField), "obj_code_", headIn.getString(objCodeField)));
            if (deleteSvr.isFail()) {
                throw new DataValidateException(deleteSvr.message());
            }
        }

        // dataIn gets exactly one row: fileRow plus both obj_type_ and objType_, and the file
        // metadata copied from Mongo.
        if (!Utils.isEmpty(headIn.getString(objectIdField))) {
            dataIn.append().copyRecord(fileRow);
            // 读取Mongo中的图片对象信息
            doc = new Document();
            // The Mongo filter is corp plus object id. The same Document is reused below as the
            // filter for the final_ update.
            doc.append("corp_no_", handle.getCorpNo()).append("object_id_", headIn.getString(objectIdField));
            collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
            dataIn.setValue("obj_type_", objType);
            dataIn.setValue("objType_", objType);
            // first() takes the first matching document; its file_stream_ becomes file_key_.
            Document find = collection.find(doc).first();
            dataIn.setValue("file_key_", find.getString("file_stream_"));
            dataIn.setValue("path_", find.getString("path_"));
            dataIn.setValue("name_", find.getString("name_"));
            dataIn.setValue("suffix_", find.getString("suffix_"));
            dataIn.setValue("site_", find.getLong("site_"));
            dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
        }
        // dataIn is empty when no object id was sent, so the append, the plugin call and the
        // final_ mark all depend on a new upload.
        if (!dataIn.eof()) {
            ServiceSign appendSvr = FplServices.SvrEnclosureBase.append.callLocal(handle, dataIn);
            if (appendSvr.isFail()) {
                throw new DataValidateException(appendSvr.message());
            }
            if (pluginsOne.isPresent()) {
                pluginsOne.get().uploadFiles_sync(handle, captainNo, dataIn);
            }

            // doc and collection are set only in the upload branch. Marking final_ only after a
            // successful append leaves the Mongo object unmarked when the append throws.
            if (collection != null && doc != null) {
                // 将图片标记为最终状态
                collection.updateOne(doc, Updates.set("final_", true));
            }
        }
    }

    /**
     * Certifies an existing captain from a full set of identity and bank fields. Outside
     * development the name, identity card and bank card must pass the three-element check. The
     * captain is then set to 生效 and 已认证 with 人工转账 and the registration time. syncPayeeCaptain
     * mirrors the captain into supplier and customer records before the single commit.
     */
    @Description("车队长申请认证")
    @DataValidates({
            @DataValidate(value = "captain_name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "联系方式", message = "%s 不能为空"),
            @DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空"),
            @DataValidate(value = "identity_card_", name = "身份证号", message = "%s 不能为空"),
            @DataValidate(value = "valid_start_", name = "有效期起", message = "%s 不能为空"),
            @DataValidate(value = "valid_end_", name = "有效期止", message = "%s 不能为空"),
            @DataValidate(value = "identity_address_", name = "身份证地址", message = "%s 不能为空"),
            @DataValidate(value = "bank_card_", name = "银行卡号", message = "%s 不能为空"),
            @DataValidate(value = "bank_area1_", name = "银行所属省", message = "%s 不能为空"),
            @DataValidate(value = "bank_area2_", name = "银行所属市", message = "%s 不能为空"),
            @DataValidate(value = "bank_phone_", name = "绑定手机", message = "%s 不能为空"),
            @DataValidate(value = "bank_cnaps_", name = "支行号", message = "%s 不能为空"),
            @DataValidate(value = "bank_name_", name = "银行名称", message = "%s 不能为空"),
            @DataValidate(value = "bank_gateways_", name = "开户行", message = "%s 不能为空")
    })
    public boolean captainApplyRegister(IHandle handle, DataRow headIn) throws Exception {
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class, headIn.getString("captain_user_code_")).isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到车队长信息")));

        // Any check failure, including a false result rethrown by the catch, throws before the
        // transaction opens.
        if (!serverConfig.isServerDevelop() && headIn.hasValue("bank_card_") && headIn.hasValue("captain_name_") && headIn.hasValue("identity_card_")) {
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();

            boolean pass = false;
            try {
                pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!pass) {
                    throw new DataValidateException(Lang.as("姓名、身份证、银行卡号三元素校验失败"));
                }
            } catch (Exception e1) {
                throw new DataValidateException(Lang.as("三元素校验失败,原因:") + e1.getMessage());
            }
        }

        try (Transaction tx = new Transaction(handle)) {
            // payee is the stored captain_user_code_, or a freshly generated code when that is
            // empty. It selects which captain syncPayeeCaptain processes.
            String payee = Utils.isEmpty(captainOne.get().getCaptain_user_code_()) ? createCaptainUserCode(handle) : captainOne.get().getCaptain_user_code_();
            captainOne.update(item -> {
                item.setPayment_method_(CarCaptainInfoEntity.PaymentMethod.人工转账.ordinal());
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效);
                item.setRegister_status_(CarCaptainInfoEntity.RegisterStatus.已认证.ordinal());
                // 记录认证信息
                item.setCaptain_name_(headIn.getString("captain_name_"));
                item.setIdentity_card_(headIn.getString("identity_card_"));
                item.setIdentity_address_(headIn.getString("identity_address_"));
                item.setValid_start_(headIn.getDatetime("valid_start_"));
                item.setValid_end_(headIn.getDatetime("valid_end_"));
                item.setBank_card_(headIn.getString("bank_card_"));
                item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
                item.setBank_area1_(headIn.getString("bank_area1_"));
                item.setBank_area2_(headIn.getString("bank_area2_"));
                item.setBank_name_(headIn.getString("bank_name_"));
                item.setBank_gateways_(headIn.getString("bank_gateways_"));
                item.setBank_phone_(headIn.getString("bank_phone_"));
                item.setRegister_status_(CarCaptainInfoEntity.RegisterStatus.已认证);
                item.setRegister_time_(new Datetime());
            });
            // 同步结算型车队长信息
            syncPayeeCaptain(handle, new DataRow().setValue("captain_user_code_", payee));
            // The commit here comes only after syncPayeeCaptain has returned, so a sync failure
            // throws before it.
            tx.commit();
            return true;
        }
    }

    /**
     * Creates a plain captain record through SvrCarCaptainAppend with fixed 生效, 未认证 and 普通车队长
     * values, which override anything sent for those fields. A failure becomes
     * DataValidateException. No three-element check, relation or transaction is involved, and the
     * result carries only state 1.
     */
    @Description("录入车队长信息")
    @DataValidates({
            @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "车队长手机", message = "%s 不能为空")
    })
    public DataSet appendCaptain(IHandle handle, DataRow headIn) throws DataValidateException {
        headIn.setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效)
                .setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.未认证)
                .setValue("captain_type_", CarCaptainInfoEntity.CaptainType.普通车队长);
        DataSet appendService = SpringBean.get(SvrCarCaptainAppend.class).execute(handle, headIn.toDataSet());
        if (appendService.isFail()) {
            throw new DataValidateException(appendService.message());
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates a captain and generates captain_user_code_ when it is not sent. When bank card, name
     * and identity card are all sent and the server is not in development, a passing three-element
     * check stores 已认证 with the register time. A failing check still saves the captain and only
     * changes the message. When the caller is a customer user, the new captain is bound to that
     * customer through appendApply inside the same transaction.
     */
    @Description("新增车队长")
    @DataValidates({@DataValidate(value = "captain_name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "联系方式", message = "%s 不能为空")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws Exception {

        // createCaptainUserCode throws WorkingException after ten colliding random codes, before
        // anything is saved.
        if (Utils.isEmpty(headIn.getString("captain_user_code_"))) {
            headIn.setValue("captain_user_code_", createCaptainUserCode(handle));
        }

        boolean registerStatus = false;
        String msg = Lang.as("保存成功");
        if (!serverConfig.isServerDevelop() && headIn.hasValue("bank_card_") && headIn.hasValue("captain_name_") && headIn.hasValue("identity_card_")) {
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();
            try {
                boolean pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (pass) {
                    registerStatus = true;
                } else {
                    msg = Lang.as("姓名、身份证、银行卡号三元素校验失败");
                }
            } catch (Exception e1) {
                // Only an exception from the check aborts; a false result falls through and saves
                // the captain without the certified fields.
                throw new DataValidateException(Lang.as("三元素校验失败,原因:") + e1.getMessage());
            }
        }
        try (Transaction tx = new Transaction(handle)) {

            // Payment method and status are fixed, and the register fields are added only when the
            // check passed.
            headIn.setValue("payment_method_", CarCaptainInfoEntity.PaymentMethod.人工转账.ordinal())
                    .setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            if (registerStatus) {
                headIn.setValue("register_time_", new Datetime());
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证);
            }

            DataSet appendSet = SpringBean.get(SvrCarCaptainAppend.class).execute(handle, headIn.toDataSet());
            if (appendSet.isFail()) {
                throw new DataValidateException(appendSet.message());
            }
            // An append that reports success but returns no row still aborts, since the new code
            // is read from that row.
            if (appendSet.eof()) {
                throw new DataValidateException(Lang.as("车队长新增失败，请稍后重试"));
            }

            // 客户新增车队长时，自动绑定关系
            String captainUserCode = appendSet.getString("captain_user_code_");
            // The code is copied to the head so callers can read it from either the head or the
            // first row.
            appendSet.head().setValue("captain_user_code_", captainUserCode);

            // appendApply is called with is_captain_ false, so it binds the new captain rather
            // than the caller. It requires an owner_phone_ of exactly 11 characters, and any
            // exception from it throws before commit.
            if (RolePassport.isCusUser(handle)) {
                // get() is used directly, so the customer is expected to have an OwnerInfoEntity
                // for their user code.
                OwnerInfoEntity ownerInfo = EntityOne.open(handle, OwnerInfoEntity.class, cf -> cf.eq("owner_user_code_", handle.getUserCode())).get();
                DataRow relationRow = new DataRow()
                        .setValue("captain_user_code_", captainUserCode)
                        .setValue("owner_user_code_", handle.getUserCode())
                        .setValue("owner_name_", ownerInfo.getOwner_name_())
                        .setValue("owner_phone_", ownerInfo.getOwner_phone_())
                        .setValue("is_captain_", false);
                appendApply(handle, relationRow);
            }
            tx.commit();
            return appendSet.setMessage(msg).setState(1);
        }
    }

    /**
     * Lists captains of the caller's corp that are 已绑定 to the owner in owner_user_code_. Optional
     * trimmed substring filters apply to name and phone, and MaxRecord_ caps the rows at 100 by
     * default.
     */
    @Description("查询货主关联的车队长")
    public DataSet searchOwnerBindCaptain(IHandle handle, DataRow headIn) {
        String ownerUserCode = headIn.getString("owner_user_code_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.*");
        query.add(" from %s ci", "p_car_captain_info");
        query.add("inner join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();

        where.eq("ci.corp_no_", handle.getCorpNo()).eq("owner_user_code_", ownerUserCode).eq("r.status_", CaptainOwnerRelationEntity.Status.已绑定);
        if (headIn.hasValue("captain_name_")) {
            where.like("ci.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("captain_phone_")) {
            where.like("ci.captain_phone_", headIn.getString("captain_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }
        query.add("order by create_time_ desc");

        query.open();
        return query.setState(1);
    }

    /**
     * Binds a captain to an owner in p_captain_owner_relation. The captain is the caller unless
     * is_captain_ is sent as false, in which case captain_user_code_ is used, as append does. An
     * existing 已绑定 relation is rejected. Any other existing relation is switched to 已绑定 with
     * shared_ratio_ reset to 0 and remark_ cleared, and a missing one is inserted. A log row and a
     * notification to the owner follow.
     */
    @Description("车队长申请关联")
    @DataValidates({
            @DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空"),
            @DataValidate(value = "owner_phone_", name = "货主手机号", message = "%s 不能为空")
    })
    public boolean appendApply(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException, ServiceExecuteException {
        // The phone must be exactly 11 characters after trimming. A 10-digit phone, for example,
        // stops here before any lookup.
        DataValidateException.stopRun(Lang.as("货主手机长度要求11位"), headIn.getString("owner_phone_").trim().length() != 11);

        // 默认当前用户为车队长，非车队长调用时使用传入的车队长账号
        String captainUserCode = handle.getUserCode();
        // When is_captain_ is absent or true, the caller stays the captain.
        if (headIn.hasValue("is_captain_") && !headIn.getBoolean("is_captain_")) {
            captainUserCode = headIn.getString("captain_user_code_");
        }
        // 获取当前车队长信息
        EntityOne<CarCaptainInfoEntity> captainInfo = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode).isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到车队长信息")));
        String ownerUserCode = headIn.getString("owner_user_code_");
        //查询货主与车队长关联信息
        EntityOne<CaptainOwnerRelationEntity> entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, captainUserCode, ownerUserCode);
        try (Transaction tx = new Transaction(handle)) {
            if (entity.isPresent()) {
                Integer status = entity.get().getStatus_();
                if (status == CaptainOwnerRelationEntity.Status.已绑定.ordinal()) {
                    throw new DataValidateException(Lang.as("你已经绑定该客户！"));
                }
            }
            // update applies only when a row exists and orElseInsert only when none does, so an
            // unbound or pending relation is reused instead of duplicated.
            entity.update(item -> {
                item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                // 绑定的时候默认为0
                item.setShared_ratio_(0.0);
                item.setRemark_("");
            }).orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setCaptain_name_(captainInfo.get().getCaptain_name_());
                item.setCaptain_phone_(captainInfo.get().getCaptain_phone_());
                item.setCaptain_user_code_(captainInfo.get().getCaptain_user_code_());
                item.setOwner_user_code_(ownerUserCode);
                item.setOwner_name_(headIn.getString("owner_name_"));
                item.setOwner_phone_(headIn.getString("owner_phone_"));
                item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                // The status is already 已绑定 above; this branch only adds the remark that marks
                // automatic binding from a customer-created captain.
                if (headIn.hasValue("is_captain_") && !headIn.getBoolean("is_captain_")) {
                    item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                    item.setRemark_(Lang.as("客户新增自动绑定"));
                }
            });

            // 插入记录
            CaptainRelationLogEntity record = new CaptainRelationLogEntity();
            // entity.get() now returns the updated or inserted row, so the log copies its codes
            // and remark.
            record.setCaptain_user_code_(entity.get().getCaptain_user_code_()).setOwner_user_code_(entity.get().getOwner_user_code_()).setRemark_(entity.get().getRemark_()).setCorp_no_(handle.getCorpNo());
            RelationOperateEnum.已绑定.append(handle, record);

            // The message text uses the session user's name, which is the customer rather than the
            // captain when append calls this method.
            AbstractMessageSender sender = new MVDefaultSender(ownerUserCode, Lang.as("车队长绑定通知"),
                    String.format(Lang.as("车队长 %s 与您进行了绑定"), handle.getSession().getUserName()));
            // A send failure is logged, then the binding is committed and true is returned,
            // exactly as on success.
            try {
                sender.send(handle);
            } catch (Exception e) {
                log.error(Lang.as("车队长 {} 绑定客户 {} 消息发送失败 {}"), captainUserCode, ownerUserCode, e.getMessage(), e);
                tx.commit();
                return true;
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Lists the relations of the calling captain in the current corp, of any status, filtered by
     * cargo_owner_name_ and cargo_owner_phone_ substrings. Each row also exposes the owner's name
     * and phone under cargo_owner_* names, and the caller's corp as cargo_owner_corp_.
     */
    @Description("车队长查询关联货主")
    public DataSet captainSearchOwnerCus(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s ", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();

        where.eq("corp_no_", handle.getCorpNo()).eq("captain_user_code_", handle.getUserCode());
        if (headIn.hasValue("cargo_owner_name_")) {
            where.like("owner_name_", headIn.getString("cargo_owner_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("cargo_owner_phone_")) {
            where.like("owner_phone_", headIn.getString("cargo_owner_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }
        query.add("order by create_time_ desc");
        query.open();
        // The cargo_owner_* values are set on the returned rows only; nothing posts them.
        while(query.fetch()) {
            query.setValue("cargo_owner_name_", query.getString("owner_name_"));
            query.setValue("cargo_owner_phone_", query.getString("owner_phone_"));
            query.setValue("cargo_owner_corp_", handle.getCorpNo());
        }
        return query.setState(1);
    }

    /**
     * Sets one captain-owner relation to status_ after confirming that both the owner and the
     * captain exist. An existing relation takes the requested status. A missing one is inserted
     * from the owner and captain details as 已绑定, whatever status_ says. A log row records binding
     * or unbinding, and the captain receives a message.
     */
    @Description("维护车队长、货主关系")
    @DataValidates({
            @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空"),
            @DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空")
    })
    public boolean updateRelationStatus(IHandle handle, DataRow headIn) throws DataQueryException {
        // getEnum maps status_ to the Status enum, and its ordinal is the value stored.
        CaptainOwnerRelationEntity.Status status = (CaptainOwnerRelationEntity.Status) headIn.getEnum("status_", CaptainOwnerRelationEntity.Status.class);
        String captainUserCode = headIn.getString("captain_user_code_");
        String ownerUserCode = headIn.getString("owner_user_code_");
        OwnerInfoEntity owner = EntityOne.open(handle, OwnerInfoEntity.class, cf -> cf.eq("owner_user_code_", ownerUserCode))
                .isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("查不到客户信息：%s"), ownerUserCode))
                ).get();
        CarCaptainInfoEntity captain = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("查不到车队长信息：%s"), captainUserCode))).get();

        try (Transaction tx = new Transaction(handle)) {
            CaptainOwnerRelationEntity entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, captainUserCode, ownerUserCode).update(item -> {
                item.setStatus_(status.ordinal());
            }).orElseInsert(item -> {
                item.setCaptain_name_(captain.getCaptain_name_());
                item.setCaptain_phone_(captain.getCaptain_phone_());
                item.setCaptain_user_code_(captainUserCode);
                item.setOwner_name_(owner.getOwner_name_());
                item.setOwner_phone_(owner.getOwner_phone_());
                item.setOwner_user_code_(ownerUserCode);
                item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
            });

            // mes labels both the message title and the body. Any status other than 已绑定 is
            // reported with the unbinding label.
            String mes = status == CaptainOwnerRelationEntity.Status.已绑定 ? Lang.as("绑定"):Lang.as("解邦");

            // 插入操作记录
            CaptainRelationLogEntity record = new CaptainRelationLogEntity();
            record.setCaptain_user_code_(entity.getCaptain_user_code_()).setOwner_user_code_(entity.getOwner_user_code_()).setCorp_no_(handle.getCorpNo());
            if(status == CaptainOwnerRelationEntity.Status.已绑定) {
                RelationOperateEnum.已绑定.append(handle, record);
            } else {
                RelationOperateEnum.已解绑.append(handle, record);
            }

            AbstractMessageSender sender = new MVDefaultSender(entity.getCaptain_user_code_(), String.format(Lang.as("客户车队长%s通知"), mes), String.format(Lang.as("客户 %s 与车队长 %s 进行了%s"), owner.getOwner_name_(), captain.getCaptain_name_(), mes));
            try {
                sender.send(handle);
            } catch (Exception e) {
                log.error(Lang.as("货主 {} {}车队长 {} 消息发送失败 {}"), entity.getOwner_user_code_(), mes, entity.getCaptain_user_code_(), e.getMessage(), e);
                // Returning here leaves the try block before tx.commit(). A failed notification
                // therefore means the status change and the log are not committed.
                return false;
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Applies one status_ from the head to the relation between each listed captain and the caller
     * as owner, but only where that relation is currently 未绑定; other rows are skipped. Each change
     * writes a log and notifies the captain of agreement or refusal. All changes commit together
     * after the loop. An empty DataSet does nothing and still returns true.
     */
    @Description("更新申请关联的状态")
    public boolean updateApplySatus(IHandle handle, DataSet dataIn) {
        // status_ is read from the head once, so every row in dataIn gets the same decision.
        int status = dataIn.head().getInt("status_");
        if (!dataIn.eof()) {
            try (Transaction tx = new Transaction(handle)) {
                dataIn.first();
                while (dataIn.fetch()) {
                    DataRow current = dataIn.current();
                    // The relation is keyed by captain code and the caller's user code, so an
                    // owner acts only on relations addressed to them.
                    CaptainOwnerRelationEntity entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, current.getString("captain_user_code_"), handle.getUserCode()).get();
                    if (CaptainOwnerRelationEntity.Status.未绑定.ordinal() == entity.getStatus_()) {
                        entity.setStatus_(status);
                        entity.post();
                        // 插入记录
                        CaptainRelationLogEntity record = new CaptainRelationLogEntity();
                        record.setCaptain_user_code_(entity.getCaptain_user_code_()).setOwner_user_code_(entity.getOwner_user_code_()).setCorp_no_(entity.getCorp_no_());
                        // Only 已绑定 is logged as binding; every other status value, such as a
                        // refusal, is logged as 已解绑.
                        if(status == CaptainOwnerRelationEntity.Status.已绑定.ordinal()) {
                            RelationOperateEnum.已绑定.append(handle, record);
                        } else {
                            RelationOperateEnum.已解绑.append(handle, record);
                        }
                        // A failed notification is only logged. The loop continues and the changes
                        // still commit.
                        try {
                            new MVDefaultSender(entity.getCaptain_user_code_(), Lang.as("绑定处理通知"),
                                    String.format(Lang.as("我已%s了您的申请"), status == CaptainOwnerRelationEntity.Status.已绑定.ordinal() ? Lang.as("同意") : Lang.as("拒绝"))).send(handle);
                        } catch (Exception e) {
                            log.error(Lang.as("客户：{},车队长：{} 绑定申请处理通知发送失败 {}"), handle.getUserCode(), entity.getCaptain_user_code_(), e.getMessage(), e);
                        }
                    }
                }
                tx.commit();
            }
        }
        return true;
    }

    /**
     * Lists 生效 captains of the corp with their relation status_ and relation_time_ through a left
     * join with p_captain_owner_relation. It adds each captain's bound-driver number and then
     * sorts relations with status 1 first.
     */
    @Description("货主查询我的车队长列表")
    public DataSet ownerSearchCaption(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.*,");
        query.add("r.status_,r.create_time_ as relation_time_ from %s ci", "p_car_captain_info");
        query.add("left join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();
        where.eq("ci.corp_no_", handle.getCorpNo()).eq("ci.captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        // Without status_ the list is limited to the caller's relations in 已绑定 or 待绑定. When
        // status_ is sent, both filters are dropped and its value is not read. Each active captain
        // then appears once per relation row, or once with a null status when it has none.
        if(!headIn.hasValue("status_")) {
            where.eq("r.owner_user_code_", handle.getUserCode());
            where.in("r.status_", List.of(CaptainOwnerRelationEntity.Status.已绑定.ordinal(), CaptainOwnerRelationEntity.Status.待绑定.ordinal()));
        }
        if(headIn.hasValue("captain_name_")) {
            where.eq("ci.captain_name_", headIn.getString("captain_name_").trim());
        }
        if(headIn.hasValue("captain_phone_")) {
            where.eq("ci.captain_phone_", headIn.getString("captain_phone_").trim());
        }
        where.build();
        query.openReadonly();

        // Counts 已绑定 driver bindings per captain. There is no join to p_driver_info here, so
        // bindings count even without a driver record.
        MysqlQuery driverQuery = new MysqlQuery(handle);
        driverQuery.add("select captain_user_code_,count(1) as number from %s", "p_captain_driver_binding");
        driverQuery.addWhere().eq("corp_no_", handle.getCorpNo()).eq("binding_status_", BindingStatus.已绑定).build();
        driverQuery.add("group by captain_user_code_");
        driverQuery.openReadonly();
        // 查询车队长名下司机数
        while (query.fetch()) {
            // Captains with no binding row get 0.
            int number = 0;
            if (driverQuery.locate("captain_user_code_", query.getString("captain_user_code_"))) {
                number = driverQuery.getInt("number");
            }
            query.setValue("number", number);
        }
        // Rows with status_ 1 come first, and the other statuses sort in descending order. For
        // example, statuses 0, 2, 1, 3 come out as 1, 3, 2, 0.
        query.setSort((c1, c2) -> {
            int num1 = c1.getInt("status_");
            int num2 = c2.getInt("status_");
            if(num1 == num2) {
                return 0;
            } else if(num1 == 1) {
                return -1;
            } else if(num2 == 1) {
                return 1;
            } else {
                return num2 -num1;
            }
        });
        return query.setOk();
    }

    /**
     * Finds certified drivers for binding to captain_user_code_. It takes every 已认证 driver from
     * SvrDriverInfoBase.search, keeps those whose name and phone contain the given fragments, and
     * caps the count. If nothing is left, an 11-digit phone starting with 1 plus a name triggers a
     * second search through ApiDriverInfoSearch, and those rows are marked from_driver_home_. Each
     * driver then gets a status label for the requested binding_type_.
     */
    @Description("客服协助车队长绑定司机时，查询司机之家所有的司机信息")
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    public DataSet searchAllDriverInfo(IHandle handle, DataRow headIn) throws DataQueryException, ServiceExecuteException {
        // The trimmed phone and name feed the second search; the fuzzy filters below read the
        // fields again.
        String phone = headIn.getString("phone_num_").trim();
        String name = headIn.getString("name_").trim();
        Integer bindingType = headIn.getInt("binding_type_");
        String captainUserCode = headIn.getString("captain_user_code_");
        // 查询所有已认证司机后按姓名、手机号模糊过滤
        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("status_", DriverStatus.已认证.ordinal()))
                .elseThrow();
        String fuzzyName = Utils.isEmpty(headIn.getString("name_")) ? "" : headIn.getString("name_").trim();
        String fuzzyPhone = Utils.isEmpty(headIn.getString("phone_num_")) ? "" : headIn.getString("phone_num_").trim();

        if (!Utils.isEmpty(fuzzyName)) {
            dataOut.first();
            while (dataOut.fetch()) {
                // Filtering happens in memory with String.contains, so it is case-sensitive and
                // matches anywhere. For example, fragment 1380 keeps phone 13800001111.
                if (!dataOut.getString("name_").contains(fuzzyName)) {
                    dataOut.delete();
                }
            }
        }

        if (!Utils.isEmpty(fuzzyPhone)) {
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("phone_num_").contains(fuzzyPhone)) {
                    dataOut.delete();
                }
            }
        }

        // maxRecord_ (lower-case m, unlike MaxRecord_ elsewhere) overrides the default of 100, and
        // it is read with getInt without a numeric check.
        int max = 100;
        if (!Utils.isEmpty(headIn.getString("maxRecord_"))) {
            max = headIn.getInt("maxRecord_");
        }
        int count = 0;

        // Rows past max are deleted in order. For example, max 2 with five rows keeps the first
        // two.
        dataOut.first();
        while (dataOut.fetch()) {
            count += 1;
            if (count > max) {
                dataOut.delete();
            }
        }
        dataOut.first();
        if (dataOut.eof()) {
            // The fallback needs a phone of exactly 11 digits beginning with 1, plus a name.
            // Otherwise an empty result throws DataQueryException asking for the full name and
            // phone.
            if (phone.matches("1\\d{10}") && headIn.hasValue("name_")) {
                // 调用司机查询接口，查询司机之家下是否存在该司机
                DataRow driverIn = new DataRow();
                driverIn.setValue("name_", name);
                driverIn.setValue("phone_num_", phone);
                driverIn.setValue("status_", DriverStatus.已认证.ordinal());
                DataSet driverSet = DplServer.target(ApiDriverInfoSearch.class).execute(handle, driverIn.toDataSet());
                if (driverSet.isFail()) {
                    throw new RuntimeException(driverSet.message());
                }
                // count restarts so the fallback rows are capped by the same max.
                count = 0;
                while (driverSet.fetch()) {
                    // The flag is the string "true", not a boolean.
                    driverSet.setValue("from_driver_home_", "true");
                    count += 1;
                    if (count > max) {
                        driverSet.delete();
                    }
                }
                // When the fallback finds nothing, an empty success is returned and the
                // binding-status pass is skipped.
                if (driverSet.eof()) {
                    return new DataSet().setOk();
                } else {
                    dataOut.appendDataSet(driverSet);
                }
            } else {
                throw new DataQueryException(Lang.as("当前账套未查询到该司机，请完整输入正确的姓名和手机号来查询司机之家下的该司机信息！"));
            }
        }

        // 查询当前司机与该车队长的绑定关系
        List<String> driverList = dataOut.records().stream().map(item -> item.getString("driver_user_code_")).collect(Collectors.toList());
        // bindSet holds the 已绑定 bindings of every listed driver that have the requested
        // binding_type_, across all captains.
        DataSet bindSet = EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class,
                ee -> ee.eq("binding_status_", BindingStatus.已绑定).in("driver_user_code_", driverList).eq("binding_type_", bindingType)).disableStorage();

        dataOut.first();
        while (dataOut.fetch()) {
            String driverUserCode = dataOut.getString("driver_user_code_");
            // The default label 绑定 means the driver can be bound.
            dataOut.setValue("status", Lang.as("绑定"));
            // 当前司机是否与车队长绑定过：是，已绑定
            bindSet.first();
            // Scans every binding of the driver. A binding to this captain sets 已绑定 and stops the
            // scan. A binding to another captain sets 无法绑定 only when both the request and that
            // binding are 普通型绑定, and the scan continues. A later binding to this captain can
            // therefore still turn the label into 已绑定.
            while (bindSet.fetch()) {
                if (bindSet.getString("driver_user_code_").equals(driverUserCode)) {
                    if (bindSet.getString("captain_user_code_").equals(captainUserCode)) {
                        dataOut.setValue("status", Lang.as("已绑定"));
                        break;
                    } else {
                        // 当前司机跨车队长绑定：如果绑定的普通型，则不允许绑定到普通型
                        if (bindingType == CaptainDriverBindingEntity.BindingType.普通型绑定.ordinal() && bindSet.getInt("binding_type_") == CaptainDriverBindingEntity.BindingType.普通型绑定.ordinal()) {
                            dataOut.setValue("status", Lang.as("无法绑定"));
                        }
                    }
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Returns every 已绑定 captain binding row for car_no_. If there are several, all of them are
     * returned as they are.
     */
    @Description("查询车辆当前绑定的车队长")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet searchCurrentBinding(IHandle handle, DataRow headIn) {
        String carNo = headIn.getString("car_no_");

        return EntityMany.open(handle, CaptainCarBindingEntity.class, wh -> {
            wh.eq("car_no_", carNo);
            wh.eq("binding_status_", BindingStatus.已绑定);
        }).dataSet().setOk();
    }

    /**
     * Lists active captains to choose from for a new cargo source. A 货主 caller sees only captains
     * with a relation row for that owner, of any relation status; other roles see every active
     * captain of the corp. A name substring, captain_type_, and a name-or-phone search_text_
     * narrow the list, and the ResourceAuthUtils hook always runs.
     */
    @Description("新增货源选择车队长")
    public DataSet getCaptain(IHandle handle, DataRow headIn) {
        RolePassport.RoleEnum role = RolePassport.getRole(handle);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s a", "p_car_captain_info");
        // The left join combined with the owner condition in the where clause drops captains
        // without a matching relation row, so for owners it behaves like an inner join.
        if (RolePassport.RoleEnum.货主 == role) {
            query.add("left join %s b on a.corp_no_ = b.corp_no_ and a.captain_user_code_ = b.captain_user_code_", "p_captain_owner_relation");
        }
        SqlWhere where = query.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        if (RolePassport.RoleEnum.货主 == role) {
            where.eq("b.owner_user_code_", handle.getUserCode());
        }
        if (headIn.hasValue("captain_name_")) {
            where.like("a.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("captain_type_")) {
            where.eq("a.captain_type_", headIn.getInt("captain_type_"));
        }
        if (headIn.hasValue("search_text_")) {
            where.AND().like("a.captain_name_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All).or().like("a.captain_phone_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The hook runs on the query after it is opened read-only with storage disabled.
        query.openReadonly().disableStorage();

        ResourceAuthUtils.hookUnauthorizedCaptain(handle, query, "captain_user_code_");
        return query.setState(1);
    }

    /**
     * Mirrors certified captains into supplier and customer master data: only the given captain
     * when captain_user_code_ is sent, otherwise every 已认证 captain. A captain whose code is not 8
     * characters first gets a new random 8-character code, which is posted and reported to the
     * plugin. The supplier and customer codes then use the new code. All of this shares one
     * transaction.
     */
    public DataSet syncPayeeCaptain(IHandle handle, DataRow headIn) {
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<CarCaptainInfoEntity> entityMany = EntityMany.open(handle, CarCaptainInfoEntity.class, wh -> {
                // An empty headIn means no code filter, so every certified captain is processed.
                if (headIn.hasValue("captain_user_code_")) {
                    wh.eq("captain_user_code_", headIn.getString("captain_user_code_"));
                }
                wh.eq("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证.ordinal());
            });

            // The plugin lookup passes this service rather than handle.
            Optional<Plugin_SvrCarCaptain_syncPayeeCaptain> plugins = PluginFactory.getPlugin(this, Plugin_SvrCarCaptain_syncPayeeCaptain.class);
            entityMany.forEach(entityOne -> {
                // Codes of any other length are replaced. For example, a 6-character code becomes
                // a random 8-character one, and the plugin receives both values.
                if (entityOne.getCaptain_user_code_().length() != 8) {
                    String newCaptainUserCode = Utils.getStrRandom(8);
                    String oldCaptainUserCode = entityOne.getCaptain_user_code_();
                    entityOne.setCaptain_user_code_(newCaptainUserCode);
                    entityOne.post();
                    plugins.ifPresent(item -> item.syncPayeeCaptain_updateCaptainUserCode(handle, newCaptainUserCode, oldCaptainUserCode));
                }
                // 同步供应商
                syncPayeeToSup(handle, new DataRow().loadFromEntity(entityOne));
                // 同步客户
                syncPayeeToCus(handle, new DataRow().loadFromEntity(entityOne));
            });
            // Commit follows the sync of every captain, so a failing supplier or customer write
            // throws before it.
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates or updates a supplier whose code equals the captain code and whose short name is
     * name-phone. It then records the bank account in sup_bank_info when a bank card is present.
     */
    private void syncPayeeToSup(IHandle handle, DataRow headIn) {
        // For example, name N and phone P give the short name N-P, which is also the source of the
        // PY code.
        String supName = headIn.getString("captain_name_") + "-" + headIn.getString("captain_phone_");
        String supCode = headIn.getString("captain_user_code_");
        // Existing suppliers get only their names, contact, address, phones and bank account
        // updated. Defaults such as currency, supplier type, pay type and accredit are set only on
        // insert.
        EntityOne.open(handle, SupInfoEntity.class, supCode).update(item -> {
            item.setShortName_(supName);
            item.setName_(headIn.getString("captain_name_"));
            item.setPYCode_(PyIme.GetShortCode(supName));
            item.setContact_(headIn.getString("captain_name_"));
            item.setAddress_(headIn.getString("identity_address_"));
            item.setTel1_(headIn.getString("captain_phone_"));
            item.setMobile_(headIn.getString("captain_phone_"));
            item.setSupAccountBank_(headIn.getString("bank_gateways_"));
            item.setSupAccountNo_(headIn.getString("bank_card_"));
        }).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(supCode);
            item.setShortName_(supName);
            item.setName_(headIn.getString("captain_name_"));
            item.setCurrency_("CNY");
            item.setInitAmount_(0d);
            item.setContact_(headIn.getString("captain_name_"));
            item.setAddress_(headIn.getString("identity_address_"));
            item.setTel1_(headIn.getString("captain_phone_"));
            item.setMobile_(headIn.getString("captain_phone_"));
            item.setSalesCode_(handle.getUserCode());
            item.setRemark_(headIn.getString("identity_card_"));
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(supName));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setSupType_(SupInfoEntity.SupType.个体户供应商.ordinal());
            item.setSupAccountBank_(headIn.getString("bank_gateways_"));
            item.setSupAccountNo_(headIn.getString("bank_card_"));
            item.setAccredit_(3);
        });

        // Bank info is skipped entirely when bank_card_ is empty, so any existing account row is
        // left as it is.
        if (!Utils.isEmpty(headIn.getString("bank_card_"))) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "sup_bank_info");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).build();
            query.open();
            // An existing account row of the supplier is edited in place, and only the first row
            // found is edited. Otherwise a new row is appended with It_ 1 and the creating user
            // and date.
            if (!query.eof()) {
                query.edit();
            } else {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("It_", 1);
                query.setValue("SupCode_", supCode);
                query.setValue("AppUser_", handle.getUserCode());
                query.setValue("AppDate_", new Datetime());
            }
            query.setValue("Name_", headIn.getString("bank_name_"));
            query.setValue("AccountBank_", headIn.getString("bank_gateways_"));
            query.setValue("AccountNo_", headIn.getString("bank_card_"));
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("UpdateUser_", handle.getUserCode());
            query.post();
        }
    }

    /**
     * Follows the same pattern for the customer master: the code equals the captain code and the
     * short name is name-phone. Existing customers get their names, contact, address and phones
     * refreshed and posted. New customers also get currency, initial amount, the identity card as
     * remark, and the insert-only flags. No bank data is written for customers.
     */
    private void syncPayeeToCus(IHandle handle, DataRow headIn) {
        String cusName = headIn.getString("captain_name_") + "-" + headIn.getString("captain_phone_");
        String cusCode = headIn.getString("captain_user_code_");
        EntityOne<CusInfoEntity> entityOne = EntityOne.open(handle, CusInfoEntity.class, cusCode);
        if (entityOne.isPresent()) {
            CusInfoEntity cusInfoEntity = entityOne.get();
            cusInfoEntity.setShortName_(cusName);
            cusInfoEntity.setName_(headIn.getString("captain_name_"));
            cusInfoEntity.setPYCode_(PyIme.GetShortCode(cusName));
            cusInfoEntity.setContact_(headIn.getString("captain_name_"));
            cusInfoEntity.setAddress_(headIn.getString("identity_address_"));
            cusInfoEntity.setTel1_(headIn.getString("captain_phone_"));
            cusInfoEntity.setMobile_(headIn.getString("captain_phone_"));
            entityOne.post(cusInfoEntity);
        } else {
            entityOne.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setCode_(cusCode);
                item.setShortName_(cusName);
                item.setName_(headIn.getString("captain_name_"));
                item.setObjType_("1001");
                item.setPYCode_(PyIme.GetShortCode(cusName));
                item.setContact_(headIn.getString("captain_name_"));
                item.setTel1_(headIn.getString("captain_phone_"));
                item.setMobile_(headIn.getString("captain_phone_"));
                item.setSalesCode_(handle.getUserCode());
                item.setCurrency_("CNY");
                item.setInitAmount_(0d);
                item.setAddress_(headIn.getString("identity_address_"));
                item.setRemark_(headIn.getString("identity_card_"));
                item.setFinal_(true);
                item.setAccredit_(-1);
            });
        }
    }

    /**
     * Lists active captains filtered by phone and name substrings, sorted by captain_type_, then
     * passed through the ResourceAuthUtils hook.
     */
    @Description("结算型车队长登记开窗")
    public DataSet getPayeeCaptainCode(IHandle handle, DataRow headIn) {
        DataSet dataSet = EntityMany.open(handle, CarCaptainInfoEntity.class, cf -> {
            if (headIn.hasValue("captain_phone_")) {
                cf.like("captain_phone_", headIn.getString("captain_phone_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("captain_name_")) {
                cf.like("captain_name_", headIn.getString("captain_name_"), SqlWhere.LinkOptionEnum.All);
            }
            cf.eq("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        }).dataSet().disableStorage().setSort("captain_type_");
        ResourceAuthUtils.hookUnauthorizedCaptain(handle, dataSet, "captain_user_code_");
        return dataSet.setState(1);
    }

    /**
     * Generates an 8-character random captain code not yet present in p_car_captain_info, trying
     * at most ten times. A collision resets code to empty, so when the tenth attempt also collides
     * the loop exits with an empty code and WorkingException is thrown. For example, if attempts 1
     * to 3 collide and attempt 4 is free, that code is returned after four lookups.
     */
    @Description("生成车队长编号")
    public static String createCaptainUserCode(IHandle handle) throws WorkingException {
        int count = 0;
        String code = "";
        while (true) {
            code = Utils.getStrRandom(8);
            SqlText sqlText = new SqlText(SqlServerType.Mysql);
            sqlText.add("select * from %s", "p_car_captain_info");
            // The SQL filters only on captain_user_code_.
            sqlText.addWhere().eq("captain_user_code_", code).build();
            EntityOne<CarCaptainInfoEntity> payeeOne = EntityOne.open(handle, CarCaptainInfoEntity.class, sqlText);
            if (payeeOne.isEmpty()) {
                break;
            }
            code = "";
            count++;
            if (count >= 10) {
                break;
            }
        }
        if (Utils.isEmpty(code)) {
            throw new WorkingException(Lang.as("车队长编号生成失败,请重试"));
        }
        return code;
    }

    /**
     * Lists captains that are 已绑定 to the calling driver, with optional filters for captain name,
     * exact phone and binding_type_. Captain fields come from a left join, so unless a name or
     * phone filter is sent, a binding whose captain row is missing still appears with empty name
     * and phone.
     */
    @Description("查询当前司机绑定的结算型车队长")
    public DataSet searchMyPayeeCaptain(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select captain_name_,b.corp_no_,captain_phone_,");
        query.add("b.captain_user_code_ as captain_user_code_");
        query.add("from %s b", "p_captain_driver_binding");
        query.add("left join %s c", "p_car_captain_info");
        query.add("on b.captain_user_code_ = c.captain_user_code_ and b.corp_no_ = c.corp_no_");

        SqlWhere where = query.addWhere();
        if (!Utils.isEmpty(headIn.getString("captain_name_"))) {
            where.like("c.captain_name_", headIn.getString("captain_name_"));
        }
        if (!Utils.isEmpty(headIn.getString("captain_phone_"))) {
            where.eq("c.captain_phone_", headIn.getString("captain_phone_"));
        }
        where.eq("b.driver_user_code_", handle.getUserCode());
        if (!Utils.isEmpty(headIn.getString("binding_type_"))) {
            where.eq("b.binding_type_", headIn.getString("binding_type_"));
        }
        where.eq("b.binding_status_", BindingStatus.已绑定.ordinal());
        where.build();
        query.openReadonly();
        return query.setState(1).setSort("captain_type_");
    }

    /**
     * Overwrites the captain record found by captain_user_code_ with values from headIn, mostly
     * trimmed, behind the logistics.data.basics.payee permission and the update operator. After
     * trimming, the length limits are: phone and bank-bound phone at most 11, identity card at
     * most 18, and bank card at most 28 characters.
     */
    @DataValidate(value = "captain_user_code_", name = "结算型车队长编号", message = "%s 不能为空")
    @Description("修改结算型车队长登记信息")
    @Permission("logistics.data.basics.payee")
    @Operators("update")
    public boolean update(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {

        DataValidateException.stopRun(Lang.as("联系方式超过规定长度"), headIn.getString("captain_phone_").trim().length() > 11);
        DataValidateException.stopRun(Lang.as("身份证号超过规定长度"), headIn.getString("identity_card_").trim().length() > 18);
        DataValidateException.stopRun(Lang.as("银行卡号长度不正确"), headIn.getString("bank_card_").trim().length() > 28);
        DataValidateException.stopRun(Lang.as("绑定手机超过规定长度"), headIn.getString("bank_phone_").trim().length() > 11);

        if (headIn.getEnum("payment_method_", CarCaptainInfoEntity.PaymentMethod.class) == CarCaptainInfoEntity.PaymentMethod.电子钱包
                && Utils.isEmpty(headIn.getString("captain_user_code_"))) {
            throw new DataValidateException(Lang.as("收款方式为电子钱包,必须填写车队长账号"));
        }

        EntityOne.open(handle, CarCaptainInfoEntity.class, cf -> cf.eq("captain_user_code_", headIn.getString("captain_user_code_"))).isEmptyThrow(() -> new DataQueryException(Lang.as("记录不存在"))).update(item -> {
            item.setPayment_method_(headIn.getInt("payment_method_"));
            // corp_no_ is taken from payee_corp_no_, not from the handle.
            item.setCorp_no_(headIn.getString("payee_corp_no_"));
            item.setCaptain_name_(headIn.getString("captain_name_").trim());
            item.setCaptain_phone_(headIn.getString("captain_phone_").trim());
            item.setCaptain_user_code_(headIn.getString("captain_user_code_"));
            item.setIdentity_card_(headIn.getString("identity_card_").trim());
            item.setIdentity_address_(headIn.getString("identity_address_").trim());
            item.setValid_start_(headIn.getDatetime("valid_start_"));
            item.setValid_end_(headIn.getDatetime("valid_end_"));
            item.setBank_card_(headIn.getString("bank_card_").trim());
            item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
            item.setBank_area1_(headIn.getString("bank_area1_"));
            item.setBank_area2_(headIn.getString("bank_area2_"));
            item.setBank_name_(headIn.getString("bank_name_").trim());
            item.setBank_gateways_(headIn.getString("bank_gateways_").trim());
            item.setBank_phone_(headIn.getString("bank_phone_").trim());
            // register_status_ is written exactly as sent, with no three-element check.
            item.setRegister_status_(headIn.getInt("register_status_"));
            item.setRemark_(headIn.getString("remark_").trim());
        });
        return true;
    }

    /**
     * Compares each captain of the group corp with the captain of the same name and phone in each
     * subsidiary. It returns each group row followed by the subsidiary rows that differ. The
     * compared values are the fields in CaptainBaseHeadInEntity.fieldList, the supplier short
     * name, and the presence of each attachment type; differing subsidiary rows carry
     * diff_fields_. Group captains with no differing subsidiary are removed, and every output row
     * gets corp_name_.
     */
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        // Subsidiary corp numbers are the keys of ObvoroCommon.getCorpMap for the current corp. An
        // empty set stops the call with a validation message.
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));

        List<String> fieldList = CaptainBaseHeadInEntity.fieldList;

        MysqlQuery query = new MysqlQuery(handle);
        // Selects fixed key columns plus the configured compared fields.
        query.add("select corp_no_,captain_user_code_,captain_name_,captain_phone_,sup_code_,");
        query.add(String.join(",", fieldList));
        query.add("from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        String groupCorp = handle.getCorpNo();
        // The current corp is added to the subsidiary set so one query loads both sides.
        Set<String> corpSetWithSelf = new HashSet<>(set);
        corpSetWithSelf.add(handle.getCorpNo());
        where.in("corp_no_", corpSetWithSelf);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_")).or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        query.openReadonly();

        // Group rows are those of the current corp; the subsidiary rows stay in query for locate.
        List<DataRow> groupCaptain = query.records().stream().filter(item -> item.getString("corp_no_").equals(groupCorp)).toList();
        // Loads p_accessory rows for 车队长 attachments that are not deleted, grouped so that each
        // corp, owner and attachment type appears once. locate on this set then yields true or
        // false per type.
        MysqlQuery enclosure = new MysqlQuery(handle);
        enclosure.add("select * from %s", "p_accessory");
        enclosure.addWhere().in("corp_no_", corpSetWithSelf).eq("type_", PAccessorysEntity.Type.车队长).eq("status_", PAccessorysEntity.Status.未删除).build();
        enclosure.add("group by corp_no_,obj_code_,obj_type_");
        enclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;

        DataSet dataSet = new DataSet();
        // Group supplier names come from a local BatchCache; subsidiary names need a remote call
        // per corp.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);

        // Caches remote subsidiary supplier names under corp-supCode, so corp C with supplier S is
        // stored as C-S and each pair is fetched only once.
        Map<String, String> supInfo = new HashMap<>();

        for (DataRow groupRow : groupCaptain) {
            groupRow.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getShortName_, groupRow.getString("sup_code_")));

            String groupCaptainUserCode = groupRow.getString("captain_user_code_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                groupRow.setValue(item.getobjTypeName(), enclosure.locate("corp_no_;obj_code_;obj_type_", handle.getCorpNo(), groupCaptainUserCode, item.ordinal()));
            }
            // The group row is appended first, so it becomes the current row of dataSet.
            dataSet.append().current().copyValues(groupRow);

            // delete becomes true once any subsidiary row differs.
            boolean delete = false;
            for (String corp : set) {
                // Matching is by name and phone, not by captain code.
                if (query.locate("corp_no_;captain_name_;captain_phone_", corp, groupRow.getString("captain_name_"), groupRow.getString("captain_phone_"))) {
                    String diffFields = "";
                    // Values are compared as strings; a different bank_card_, for example, adds
                    // bank_card_, to diffFields.
                    for (String field : fieldList) {
                        if (!query.getString(field).equals(groupRow.getString(field))) {
                            diffFields += field + ",";
                        }
                    }

                    // Supplier names are compared only when the group captain has one.
                    String groupSupName = groupRow.getString("sup_name_");
                    if (!Utils.isEmpty(groupSupName)) {
                        String supCode = query.getString("sup_code_");
                        String supName = supInfo.get(corp.concat("-").concat(supCode));
                        if (Utils.isEmpty(supName)) {
                            // A failed remote call falls back to the supplier code as the name.
                            // That counts as a difference unless it equals the group's short name.
                            ServiceSign svr = ScmServices.TAppSupInfo.DownLoadSingle_1.callRemote(new RemoteToken(handle, corp), DataRow.of("Code_", supCode));
                            query.setValue("sup_name_",
                                    svr.isFail() ? supCode : svr.dataOut().head().getString("ShortName_"));
                            supInfo.put(corp.concat("-").concat(supCode), query.getString("sup_name_"));
                        } else {
                            query.setValue("sup_name_", supName);
                        }

                        if (!groupSupName.equals(query.getString("sup_name_"))) {
                            diffFields += "sup_name_,";
                        }
                    }

                    String subCaptainUserCode = query.getString("captain_user_code_");
                    // Attachment flags are stored on the subsidiary row and compared with the
                    // group row's flags. For example, a group ID-card image without a subsidiary
                    // one adds that type's field name.
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        query.setValue(field, enclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCaptainUserCode, item.ordinal()));
                        if (query.getBoolean(field) != groupRow.getBoolean(field)) {
                            diffFields += field + ",";
                        }
                    }
                    // Example output: the group row, then a subsidiary row whose diff_fields_ is
                    // bank_card_,sup_name_, ending in a comma.
                    if (!Utils.isEmpty(diffFields)) {
                        dataSet.append().current().copyValues(query.current());
                        dataSet.setValue("diff_fields_", diffFields);
                        delete = true;
                    }
                }
            }
            // When no subsidiary differed, no row was appended after the group row, so it is still
            // current and delete() removes it.
            if (!delete) {
                dataSet.delete();
            }
        }
        dataSet.first();
        while (dataSet.fetch()) {
            String name = ourInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
        }

        return dataSet.setOk();
    }

    /**
     * Lists group captains whose name-and-phone pair is not present in every corp of the group.
     * Each is followed by one placeholder row, holding only corp_no_, for every subsidiary that
     * lacks the pair. Group rows carry attachment flags, and all rows get corp_name_ and
     * sup_name_.
     */
    public DataSet searchSubAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");

        SqlWhere where = query.addWhere();
        HashSet<String> corpSetWithSelf = new HashSet<>(set);
        corpSetWithSelf.add(handle.getCorpNo());
        where.in("corp_no_", corpSetWithSelf);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_")).or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        // The subquery keeps pairs whose row count across the group and its subsidiaries differs
        // from the number of corps. For example, a group plus two subsidiaries gives 3, and a pair
        // found only in the group and one subsidiary counts 2 and is kept. A pair duplicated
        // within one corp also changes the count.
        query.add("and (captain_name_,captain_phone_) in (select captain_name_,captain_phone_ from %s", "p_car_captain_info");
        // Corp numbers are joined with commas directly into the IN list.
        query.add("where corp_no_ in (%s) group by captain_name_,captain_phone_", String.join(",", corpSetWithSelf));
        query.add("having count(*)<>%s)", corpSetWithSelf.size());
        query.openReadonly();

        String groupCorp = handle.getCorpNo();
        List<DataRow> groupCaptain = query.records().stream().filter(item -> item.getString("corp_no_").equals(groupCorp)).toList();
        // Only the group's attachments are loaded, keyed by owner code and type.
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo()).eq("type_", PAccessorysEntity.Type.车队长).eq("status_", PAccessorysEntity.Status.未删除).build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;

        DataSet dataSet = new DataSet();
        for (DataRow row : groupCaptain) {
            dataSet.append().current().copyValues(row);
            String captainUserCode = dataSet.getString("captain_user_code_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                dataSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", captainUserCode, item.ordinal()));
            }
            // Each subsidiary that lacks the pair gets a row after the group row that holds only
            // corp_no_.
            for (String corp : set) {
                if (!query.locate("corp_no_;captain_name_;captain_phone_", corp, row.getString("captain_name_"), row.getString("captain_phone_"))) {
                    dataSet.append().current().setValue("corp_no_", corp);
                }
            }
        }

        // The group's BatchCache resolves sup_name_ for every row; placeholder rows have no
        // sup_code_.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        dataSet.first();
        while (dataSet.fetch()) {
            String name = ourInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
            dataSet.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getShortName_, dataSet.getString("sup_code_")));
        }

        return dataSet.setOk();
    }

    /**
     * Lists subsidiary captains whose name-and-phone pair has no row in the group corp, ordered by
     * name, phone and corp. Each row gets corp_name_, the subsidiary supplier name from a remote
     * call cached per corp and supplier code, and attachment flags from the subsidiaries'
     * p_accessory rows.
     */
    public DataSet searchGroupAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_")).or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        // The NOT IN subquery selects pairs of the current corp only, so any group captain with
        // the same name and phone hides the subsidiary row.
        query.add("and (captain_name_,captain_phone_) not in (select captain_name_,captain_phone_ from %s", "p_car_captain_info");
        query.add("where corp_no_='%s')", handle.getCorpNo());
        query.add("order by captain_name_,captain_phone_,corp_no_");
        query.openReadonly();

        Map<String, String> supInfo = new HashMap<>();

        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set).eq("type_", PAccessorysEntity.Type.车队长).eq("status_", PAccessorysEntity.Status.未删除).build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;
        query.first();
        while (query.fetch()) {
            String corp = query.getString("corp_no_");
            String name = ourInfoList.getShortName(corp);
            query.setValue("corp_name_", name);

            String supCode = query.getString("sup_code_");
            if (!Utils.isEmpty(supCode)) {
                String supName = supInfo.get(corp.concat("-").concat(supCode));
                if (Utils.isEmpty(supName)) {
                    // A failed remote call stores the supplier code itself as sup_name_, and that
                    // fallback is cached too.
                    ServiceSign svr = ScmServices.TAppSupInfo.DownLoadSingle_1.callRemote(new RemoteToken(handle, corp), DataRow.of("Code_", supCode));
                    query.setValue("sup_name_",
                            svr.isFail() ? supCode : svr.dataOut().head().getString("ShortName_"));
                    supInfo.put(corp.concat("-").concat(supCode), query.getString("sup_name_"));
                } else {
                    query.setValue("sup_name_", supName);
                }
            }

            String subCaptainUserCode = query.getString("captain_user_code_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                query.setValue(item.getobjTypeName(), subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCaptainUserCode, item.ordinal()));
            }
        }
        return query.setOk();
    }

    /**
     * Sets a captain's captain_status_ to 作废 when headIn carries disable, otherwise to 生效. The
     * same call therefore re-enables a captain when disable is not sent.
     */
    @Description("停用车队长")
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    public boolean disable(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        EntityOne.open(handle, CarCaptainInfoEntity.class, cf -> cf.eq("captain_user_code_", headIn.getString("captain_user_code_"))).isEmptyThrow(() -> new DataQueryException("车队长资料不存在")).update(item -> {
            if (headIn.hasValue("disable")) {
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.作废);
            } else {
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效);
            }
        });
        return true;
    }

    /**
     * Hooks for saveCaptainCertificate. saveCaptainCertificate_sync runs after the transaction
     * commits and receives the captain as loaded before the save. uploadFiles_sync runs after each
     * successful attachment append, before the Mongo object is marked final_, and receives the
     * appended DataSet.
     */
    public interface Plugin_SvrCarCaptain_saveCaptainCertificate extends Plugin {
        void saveCaptainCertificate_sync(IHandle handle, String captainUserCode, CarCaptainInfoEntity infoEntity) throws ServiceExecuteException;
        void uploadFiles_sync(IHandle handle, String captainUserCode, DataSet dataSet) throws DataQueryException;
    }

    /**
     * Hook for syncPayeeCaptain. It is called inside that method's transaction with the new and
     * old code each time a captain code that is not 8 characters long is replaced.
     */
    public interface Plugin_SvrCarCaptain_syncPayeeCaptain extends Plugin {
        void syncPayeeCaptain_updateCaptainUserCode(IHandle handle, String newCaptainUserCode, String oldCaptainUserCode);
    }
}

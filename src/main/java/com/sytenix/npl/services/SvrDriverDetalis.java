/*
 * Serves the driver records of one account. It checks and saves certificate details, lists and
 * searches drivers with their binding and certificate-expiry details, creates drivers from a name
 * and phone or from a spreadsheet row, copies drivers into the staff table, and compares driver
 * data between a group account and its sub-accounts. Most methods query p_driver_info scoped to
 * handle.getCorpNo(), add display columns to the rows in place and return the same DataSet with
 * its state set. Write paths chain remote calls (CspServer, DplServer) and local FplServices signs
 * in a fixed order, and several wrap local writes in a Transaction that commits only at the end.
 * The injected ourInfoList supplies company names and status, getDriverNo and getWorkerCode
 * generate numbers, and Plugin_SvrDriverInfo receives callbacks after certificate saves and
 * corporation copies.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainDriverBindingEntity;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.OcrTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;
import com.sytenix.npl.utils.CarConvertCodeUtil;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import com.sytenix.npl.utils.ResourceAuthUtils;
import com.sytenix.npl.utils.StringDateUtils;
import com.sytenix.npl.utils.SyncUtils;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.admin.config.StdCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.other.exception.UserNotFindException;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.person.entity.PhrEntity;
import site.obvoro.common.person.entity.PhrPositionEntity;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.HrServices;
import site.obvoro.csp.api.ApiOrganizeUser;
import site.obvoro.csp.api.ApiOurInfo;
import site.obvoro.csp.api.ApiUserInfo;
import site.obvoro.csp.api.ApiUserInfoManage;
import site.obvoro.csp.api.CspServer;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.driver.ApiDriverInfoAppend;
import site.obvoro.dpl.api.driver.ApiDriverInfoModify;
import site.obvoro.dpl.api.driver.ApiDriverInfoSearch;
import site.obvoro.dpl.api.driver.ApiTruckDriverInfoSearch;
import site.obvoro.fpl.api.driver.ApiDriverAppend;
import site.obvoro.fpl.api.driver.ApiDriverDetalis;

/**
 * 司机的增删改查服务
 */
@Component
@Scope("prototype")
public class SvrDriverDetalis implements IService, ApiDriverDetalis {
    /**
     * Logs remote calls that fail without stopping the flow: the platform append and modify in
     * saveDrivercertificate, and IO errors while renaming attachment files.
     */
    private static Logger log = LoggerFactory.getLogger(SvrDriverDetalis.class);

    /**
     * Company information looked up by company number. It drives the filtering in
     * searchDeiverCorpNoAndPhoneNumProve, the group check in saveDrivercertificate, and the
     * corp_name_ / short-name columns added by the statistics and comparison queries.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Redis lifetime, in seconds, of the cached getAllVerify result, so the four count queries run
     * at most once per two minutes per account while the key lives.
     */
    private static final int TIMEOUT_2_MINUTES = 120;

    /**
     * Entry point that only hands this class to ServiceSign.buildSourceCode; it is not part of any
     * request path.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrDriverDetalis.class);
    }

    /**
     * Checks the submitted certificate fields against the stored driver, writes them in one
     * transaction, mirrors the driver to the remote platform under account "220701", then rewrites
     * identity-card attachment paths and calls the plugin. Every rejection comes back as a DataSet
     * carrying a message rather than an exception, and an exception inside the transaction is also
     * turned into a message.
     */
    @DataValidate(value = "driver_no_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号修改司机证件信息")
    public DataSet saveDrivercertificate(IHandle handle, DataSet dataIn) {
        // headIn is changed in place below (trimmed identity_card_ and name_), so later checks,
        // the update lambda and the plugin at the end all see the trimmed values.
        DataRow headIn = dataIn.head();
        // 判断 车辆身份证号是否存在，存在判断姓名是否相同。不相同提示。
        if (!headIn.hasValue("identity_card_") && headIn.getBoolean("is_idcard_")) {
            // A save flagged as an ID-card scan that produced no card number has nothing to store
            // and returns success without touching the record.
            return new DataSet().setOk();
        }
        // Duplicate rule: if any other driver already holds this card number, the save is refused.
        // Rows that belong to the same driver_no_ do not count, so saving a driver's own number
        // again passes.
        if (headIn.hasValue("identity_card_")) {
            headIn.setValue("identity_card_", headIn.getString("identity_card_").trim());
            String driverIdCard = headIn.getString("identity_card_");
            // The lookup matches on the trimmed number only. The rejection message takes name_
            // from the current row of the set that was found, which may be any of the holders.
            EntityMany<DriverInfoEntity> driverCheck = EntityMany.open(handle, DriverInfoEntity.class,
                    where -> where.eq("identity_card_", driverIdCard));
            //身份证存在
            if (driverCheck.isPresent() && !driverCheck.stream()
                    .anyMatch(item -> item.getDriver_no_().equals(headIn.getString("driver_no_"))))
                return new DataSet().setMessage(String.format(Lang.as("%s %s 已经存在"),
                        driverCheck.dataSet().getString("name_"), driverIdCard));
        }
        String driverNo = headIn.getString("driver_no_");
        // Loaded by its key, driver_no_. An unknown number returns a message before any check that
        // writes.
        EntityOne<DriverInfoEntity> driverInfo = EntityOne.open(handle, DriverInfoEntity.class, driverNo);
        if (driverInfo.isEmpty())
            return new DataSet().setMessage(Lang.as("司机信息不存在"));
        DriverInfoEntity driver = driverInfo.get();
        // 判断身份证与姓名
        if (headIn.hasValue("name_")) {
            // The supplied name must match the stored name exactly after trimming. An OCR name
            // that differs stops the save here, before any date or licence check.
            headIn.setValue("name_", headIn.getString("name_").trim());
            if (!headIn.getString("name_").equals(driver.getName_())) {
                return new DataSet().setMessage(String.format(
                        Lang.as("OCR识别身份证姓名 %s 与原司机姓名 %s 不一致，请核对姓名并修改"),
                        headIn.getString("name_"), driver.getName_()));
            }
        }

        //------------------------------------------------------------------------------------------------------
        // 原司机无身份证号、本次非身份证识别且姓名不一致时，直接返回
        if (Utils.isEmpty(driver.getIdentity_card_()) && !headIn.getBoolean("is_idcard_")
                && !headIn.getString("name_").equals(driver.getName_())) {
            // A differing supplied name was already refused above, so this early success can only
            // fire when name_ was not supplied, the stored driver has no identity card and the
            // save is not an ID-card scan. In that case nothing is written.
            return new DataSet().setOk();
        }

        // 驾驶证 身份证号是否不同，
        if (headIn.hasValue("patente_no_") && headIn.hasValue("patente_name_")) {
            // The licence number must equal the stored identity card number, not the one submitted
            // in this call, and the licence name must equal the stored name. Only the input is
            // trimmed, so a stored value with stray spaces fails the comparison.
            String patenteNo = headIn.getString("patente_no_").trim();
            String idCard = driverInfo.get().getIdentity_card_();
            String patenteName = headIn.getString("patente_name_").trim();
            String name = driverInfo.get().getName_();
            // With no stored identity card, equals returns false for any licence number, so the
            // licence check refuses the save until a card number is on record.
            if (!patenteNo.equals(idCard))
                return new DataSet().setMessage(
                        String.format(Lang.as("保存的驾驶证号 %s 与原司机身份证号 %s 不一致，请核对驾驶证号并修改"),
                                patenteNo, idCard));
            if (!patenteName.equals(name))
                return new DataSet().setMessage(
                        String.format(Lang.as("保存的驾驶证姓名 %s 与原司机身份证姓名 %s 不一致，请核对司机姓名并修改"),
                                patenteName, name));
        }
        // Unlike the licence check, the qualification number is compared only when the stored
        // record already has a card number, and both sides are trimmed here.
        if (headIn.hasValue("business_qualification_no_") && !Utils.isEmpty(driverInfo.get().getIdentity_card_())) {
            String businessQualificationNo = headIn.getString("business_qualification_no_").trim();
            String idCard = driverInfo.get().getIdentity_card_().trim();
            if (!businessQualificationNo.equals(idCard))
                return new DataSet().setMessage(String.format(
                        Lang.as("保存的从业证号 %s 与原司机身份证号 %s 不一致，请核对从业证号并修改"),
                        businessQualificationNo, idCard));
        }
        // The entity updates, the platform sync and the attachment sync share this transaction. An
        // early return or an exception leaves the block without tx.commit(), so the local changes
        // are not committed.
        try (Transaction tx = new Transaction(handle)) {
            // Held in an AtomicReference so the update lambda below can read the fleet code chosen
            // in the labelled block.
            AtomicReference<String> fleetCode = new AtomicReference<>();
            deptCode:
            {
                // 获取车牌部门
                fleetCode.set(driverInfo.dataSet().getString("dept_code_"));
                // A driver without a dept_code_ gets the code that CarConvertCodeUtil resolves for
                // the localized default fleet name. The update below always writes fleetCode back,
                // so a stored dept_code_ is rewritten unchanged.
                if (Utils.isEmpty(fleetCode.get())) {
                    fleetCode.set(CarConvertCodeUtil.getFleetNumCode(handle, Lang.as("默认车队")));
                }
            }
            // Each column is copied only when headIn carries a value, so a partial submission
            // leaves the other columns untouched. Name and number fields are trimmed, and dates go
            // through StringDateUtils.filterDatetime.
            driverInfo.update(item -> {
                // 存司机证件的基本信息 姓名、身份证号码、驾驶证有效期、驾驶证准驾类型、国籍、档案编号、身份地址、发证机关、领证日期、 现住地址、
                if (headIn.hasValue("name_")) {
                    item.setName_(headIn.getString("name_").trim());
                }
                if (headIn.hasValue("identity_card_")) {
                    item.setIdentity_card_(headIn.getString("identity_card_").trim());
                }
                if (headIn.hasValue("start_time_")) {
                    item.setStart_time_(StringDateUtils.filterDatetime(headIn, "start_time_"));
                }
                // The localized "long term" value sets the end to 99 years after start_time_ on
                // the item, which is either stored or was set just above. For example, a start in
                // year N gives an end in year N+99.
                if (Lang.as("长期").equals(headIn.getString("end_time_").trim())) {
                    item.setEnd_time_(item.getStart_time_().inc(Datetime.DateType.Year, 99));
                } else if (headIn.hasValue("end_time_")) {
                    item.setEnd_time_(StringDateUtils.filterDatetime(headIn, "end_time_"));
                }
                if (headIn.hasValue("patente_name_")) {
                    item.setPatenteName_(headIn.getString("patente_name_").trim());
                }
                if (headIn.hasValue("patente_no_")) {
                    item.setPatenteNo_(headIn.getString("patente_no_").trim());
                }
                if (headIn.hasValue("license_type_")) {
                    item.setLicense_type_(headIn.getString("license_type_"));
                }
                if (headIn.hasValue("license_first_time_")) {
                    item.setLicenseFirstTime_(StringDateUtils.filterDatetime(headIn, "license_first_time_"));
                }
                if (headIn.hasValue("license_start_time_")) {
                    item.setLicense_start_time_(StringDateUtils.filterDatetime(headIn, "license_start_time_"));
                }
                // Same long-term rule for the driving licence, based on license_start_time_, so
                // that start must be present (stored or submitted) whenever "long term" is sent.
                if (Lang.as("长期").equals(headIn.getString("license_end_time_").trim())) {
                    item.setLicense_end_time_(item.getLicense_start_time_().inc(Datetime.DateType.Year, 99));
                } else if (headIn.hasValue("license_end_time_")) {
                    item.setLicense_end_time_(StringDateUtils.filterDatetime(headIn, "license_end_time_"));
                }
                if (headIn.hasValue("archives_no_")) {
                    item.setArchivesNo_(headIn.getString("archives_no_"));
                }
                if (headIn.hasValue("identity_address_")) {
                    item.setIdentity_address_(headIn.getString("identity_address_"));
                }
                if (headIn.hasValue("identity_issuing_authority_")) {
                    item.setIdentityIssuingAuthority_(headIn.getString("identity_issuing_authority_"));
                }
                if (headIn.hasValue("license_address_")) {
                    item.setLicense_address_(headIn.getString("license_address_"));
                }
                if (headIn.hasValue("business_qualification_no_")) {
                    item.setBusiness_qualification_no_(headIn.getString("business_qualification_no_").trim());
                }
                if (headIn.hasValue("qualification_start_date_")) {
                    item.setQualificationStartDate_(StringDateUtils.filterDatetime(headIn, "qualification_start_date_"));
                }
                if (headIn.hasValue("qualification_end_date_")) {
                    item.setQualificationEndDate_(StringDateUtils.filterDatetime(headIn, "qualification_end_date_"));
                }
                if (headIn.hasValue("qualification_issuing_authority_")) {
                    item.setQualificationIssuingAuthority_(headIn.getString("qualification_issuing_authority_"));
                }
                // 默认为系统车辆归档部门
                item.setDept_code_(fleetCode.get());
            });

            // 获取司机账户
            String driverUserCode = driverInfo.dataSet().getString("driver_user_code_");
            // The validity-check service decides whether the saved certificates complete the
            // driver's authentication. A failed call leaves the status untouched, because
            // dataOut() is read only when isOk() is true.
            ServiceSign check = FplServices.SvrLicenseValidityCheck.enclosureValidity
                    .callLocal(handle, DataRow.of("driver_user_code_", driverUserCode));
            // Reaching isAuth true switches the driver to certified, and this update is part of
            // the same uncommitted transaction.
            if (check.isOk() && check.dataOut().getBoolean("isAuth")) {
                // 司机首次认证，修改司机认证状态
                driverInfo.update(item -> item.setStatus_(DriverStatus.已认证));
            }
            // Read again after both updates so the platform copy carries the new status and
            // fields.
            DriverInfoEntity entity = driverInfo.get();
            //同步到物流平台
            DataSet driverSet = DplServer.target(ApiDriverInfoSearch.class)
                    .execute(handle, DataRow.of("phone_num_", entity.getPhone_num_()).toDataSet());
            // A failed platform search returns from inside the try block, so none of the local
            // updates above are committed.
            if (driverSet.isFail()) {
                return new DataSet().setMessage(driverSet.message());
            }
            DriverInfoEntity paramDriver = new DriverInfoEntity();
            // No platform driver has this phone yet, so a new one is built. It gets a fresh number
            // that is unique within account "220701", the local user code, phone, status, work
            // status and auth type, plus the certificate fields copied by entityToItem.
            if (driverSet.eof()) {
                entityToItem(entity, paramDriver);
                // getDriverNo checks for a clash locally when "220701" is the current account, and
                // remotely otherwise.
                paramDriver.setDriver_no_(getDriverNo(handle, "220701", ""));
                paramDriver.setDriver_user_code_(entity.getDriver_user_code_());
                paramDriver.setPhone_num_(entity.getPhone_num_());
                paramDriver.setDriverCorpNo_("220701");
                paramDriver.setStatus_(entity.getStatus_());
                paramDriver.setWorkStatus_(entity.getWorkStatus_());
                paramDriver.setAuthType_(entity.getAuthType_());
                DataSet dataOut = DplServer.target(ApiDriverInfoAppend.class)
                        .execute(handle,
                                new DataRow().loadFromEntity(paramDriver).toDataSet());
                // A failed append is only logged. The local save still commits, and the attachment
                // sync below still uses the new driver number.
                if (dataOut.isFail()) {
                    log.error(dataOut.message());
                }
            } else {
                // An existing platform row keeps its own keys (driver_no_, user code, phone). Only
                // the certificate fields, dept and status from the local entity are laid over it
                // before the modify call.
                paramDriver = driverSet.current().asEntity(DriverInfoEntity.class);
                entityToItem(entity, paramDriver);
                DataSet paramSet = new DataSet().append();
                paramSet.current().loadFromEntity(paramDriver);
                DataSet dataOut = DplServer.target(ApiDriverInfoModify.class)
                        .execute(handle, paramSet);
                // A failed modify is likewise only logged, and the transaction continues to
                // commit.
                if (dataOut.isFail()) {
                    log.error(dataOut.message());
                }
            }

            // Attachments are synced from the local driver number to the platform driver number.
            // That is why paramDriver must hold a driver_no_ on both branches above.
            SyncUtils.syncEnclosure(handle, handle.getCorpNo(), entity.getDriver_no_(), "220701", paramDriver.getDriver_no_());
            tx.commit();
        } catch (Exception e) {
            // Any exception inside the transaction, including one from getDriverNo or SyncUtils,
            // is reduced to its message. The try-with-resources closes tx without a commit.
            return new DataSet().setMessage(e.getMessage());
        }

        // Runs after the commit. It reads the final identity card number and walks this driver's
        // attachment rows that are not deleted.
        DriverInfoEntity driverInfoEntity = driverInfo.get();
        String idCard = driverInfoEntity.getIdentity_card_();
        // 修改身份证后同步修改身份证附件的名称
        EntityMany<PAccessorysEntity> many = EntityMany.open(handle, PAccessorysEntity.class, where -> {
            where.eq("obj_code_", driverInfoEntity.getDriver_no_());
            where.eq("type_", PAccessorysEntity.Type.司机.ordinal());
            where.eq("status_", PAccessorysEntity.Status.未删除.ordinal());
        });
        DataSet fileDataSet = many.dataSet();
        fileDataSet.first();
        // For each attachment, the second segment of its stored path is replaced by the current
        // card number, and the file is uploaded again under that path.
        while (fileDataSet.fetch()) {
            // 查询所有状态为未删除的附件路径，对附件路径中的身份证号码进行同步修改
            String path = fileDataSet.getString("path_");
            // The card number is written on the row before the GridFS lookup. For a row that is
            // skipped below, this change is never posted.
            fileDataSet.setValue("identity_card_", idCard);
            // Paths are split on "/" and index 1 is overwritten, so stored paths are expected to
            // have at least two segments.
            String[] paths = path.split("/");

            // Attachment rows whose file is not found in GridFS keep their old path and are left
            // as they are.
            Optional<GridFSFile> file = MongoOSS.findByName(path);
            if (file.isEmpty())
                continue;

            // 文件更名
            try (InputStream inputStream = MongoOSS.download(path)) {
                // The new path replaces the stored one on the row, and the same downloaded stream
                // is uploaded under that new name. The old file is not removed here.
                paths[1] = idCard;
                fileDataSet.setValue("path_", String.join("/", paths));
                MongoOSS.upload(String.join("/", paths), inputStream, null);

                String MD5 = PAccessorysEntity.getFileKeyMD5(inputStream.toString());
                fileDataSet.setValue("file_key_", MD5);
                // The row is posted only after the upload call returns. An IOException skips the
                // post for this row, is logged, and the loop moves on.
                fileDataSet.post();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }


        // 收集当前帐套与"220701"帐套
        DataSet corpList = new DataSet();
        // An account missing from ourInfoList gives an empty OurInfoEntity whose getIsGroup_() is
        // null, so no group companies are added.
        OurInfoEntity ourInfo = this.ourInfoList.get(handle.getCorpNo()).orElseGet(OurInfoEntity::new);
        // The list always starts with the current account and "220701", each paired with the new
        // card number.
        corpList.append().setValue("sync_corp_", handle.getCorpNo()).setValue("identity_card_", idCard);
        corpList.append().setValue("sync_corp_", "220701").setValue("identity_card_", idCard);
        // 如果是集团帐套的，加入集团下的公司
        if (ourInfo.getIsGroup_() != null && ourInfo.getIsGroup_()) {
            // For a group account, every company returned by the group-company service is added
            // with the same card number.
            DataSet svrCorpList = CspServer.target(ApiOurInfo.class).getGroupCompanyList(handle, handle.getCorpNo());
            while (svrCorpList.fetch()) {
                corpList.append().setValue("sync_corp_", svrCorpList.current().getString("CorpNo_")).setValue("identity_card_", idCard);
            }
        }
        // The plugin runs after the commit with the trimmed headIn and a fresh read of the entity.
        // It has no return value and cannot change the ok result.
        PluginFactory.getPlugin(this, Plugin_SvrDriverInfo.class).ifPresent(item -> {
            item.SvrDriverInfo_saveDrivercertificate(handle, headIn, driverInfo.get());
        });

        return new DataSet().setOk();
    }

    /**
     * Copies the certificate fields, dept_code_ and status_ from entity onto item. It leaves
     * driver_no_, user code, phone and corp untouched, so a platform row keeps its own identity
     * when modified.
     */
    private void entityToItem(DriverInfoEntity entity, DriverInfoEntity item) {
        item.setName_(entity.getName_());
        item.setIdentity_card_(entity.getIdentity_card_());
        item.setStart_time_(entity.getStart_time_());
        item.setEnd_time_(entity.getEnd_time_());
        item.setPatenteName_(entity.getPatenteName_());
        item.setPatenteNo_(entity.getPatenteNo_());
        item.setLicense_type_(entity.getLicense_type_());
        item.setLicenseFirstTime_(entity.getLicenseFirstTime_());
        item.setLicense_start_time_(entity.getLicense_start_time_());
        item.setLicense_end_time_(entity.getLicense_end_time_());
        item.setArchivesNo_(entity.getArchivesNo_());
        item.setIdentity_address_(entity.getIdentity_address_());
        item.setIdentityIssuingAuthority_(entity.getIdentityIssuingAuthority_());
        item.setLicense_address_(entity.getLicense_address_());
        item.setBusiness_qualification_no_(entity.getBusiness_qualification_no_());
        item.setQualificationStartDate_(entity.getQualificationStartDate_());
        item.setQualificationEndDate_(entity.getQualificationEndDate_());
        item.setQualificationIssuingAuthority_(entity.getQualificationIssuingAuthority_());
        item.setDept_code_(entity.getDept_code_());
        item.setStatus_(entity.getStatus_());
    }

    /**
     * 获取当前帐套下司机列表信息
     *
     * @param headIn 参数
     * @return 数据集
     */
    @Description("获取当前帐套下司机列表信息")
    public DataSet searchDriverNoAuthInfo(IHandle handle, DataRow headIn)
            throws DataValidateException, ServiceExecuteException {
        // Lists this account's drivers. A filtered query is made first. When it finds nothing and
        // both name and phone were given, a remote lookup is tried instead. Otherwise each row
        // gets its dept name, bound captains and current car. Drivers the user may not see are
        // then removed, and every remaining row gets certificate-expiry columns.
        List<Object> driverNoList;
        // The remote fallback needs both driver_name_ and driver_phone_. With only one of them an
        // empty result is returned.
        boolean hasDriverName = headIn.hasValue("driver_name_");
        boolean hasDriverPhone = headIn.hasValue("driver_phone_");
        // The exact corp filter keeps the list to the current account. All the conditions below
        // are joined with AND.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // 如果给了司机信息，则使用这些值
        if (hasDriverName)
            where.like("name_", headIn.getString("driver_name_").trim());
        if (hasDriverPhone)
            where.like("phone_num_", headIn.getString("driver_phone_").trim());
        // name_ and driver_name_ each add their own like on name_. Sending both narrows the search
        // to names that match both patterns.
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_").trim());
        }
        if (headIn.hasValue("identity_card_")) {
            where.like("identity_card_", headIn.getString("identity_card_").trim());
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_").trim());
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("dept_code_", headIn.getString("dept_code_"));
        }
        // Without an explicit status_, stopped drivers are left out. With one, only that status is
        // returned, including stopped.
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getString("status_"));
        } else {
            where.neq("status_", DriverStatus.已停用);
        }

        // type_ is matched exactly as a string, unlike getDriverInfosByCode, which passes it to an
        // in condition.
        if (headIn.hasValue("type_")) {
            where.eq("type_", headIn.getString("type_"));
        }
        // 全局搜索条件
        if (headIn.hasValue("search_text_")) {
            where.AND().like("name_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All).or()
                    .like("phone_num_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All).or()
                    .like("identity_card_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // maxRecord must be numeric after trimming, or a DataValidateException is thrown. Without
        // it the list is capped at 500 rows.
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord").trim())) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            } else {
                query.setMaximum(Integer.valueOf(headIn.getString("maxRecord").trim()));
            }
        } else
            query.setMaximum(500);
        // The ordering is added after the where clause and the maximum, so the cap keeps the most
        // recently posted drivers.
        query.add("order by post_time_ desc");
        query.openReadonly();
        // driverCount is the number of loaded rows. It is capped by the maximum and taken before
        // unauthorized drivers are removed, so it can be larger than the rows returned.
        query.head().setValue("driverCount", query.size());
        // 若查询结果为空
        if (query.eof()) {
            // 若未手工输入司机姓名或电话，则返回成功
            if (!(hasDriverName && hasDriverPhone)) {
                // An empty result is a normal outcome when the user did not type both name and
                // phone.
                return query.setState(1);
            } else {
                // 若手工输入中国大陆手机号，则从司机之家查询司机信息返回
                String driverPhone = headIn.getString("driver_phone_");
                // Only an 11-digit number starting with 1 triggers the remote search. Any other
                // phone falls through and returns the empty, filtered result.
                if (driverPhone.matches("1\\d{10}")) {
                    DataRow paramRow = DataRow.of("name_", headIn.getString("driver_name_"), "phone_num_",
                            driverPhone);
                    // The remote lookup sends the raw, untrimmed name and phone. A failure is
                    // rethrown as a RuntimeException.
                    DataSet driverInfo = DplServer.target(ApiDriverInfoSearch.class)
                            .execute(handle, paramRow.toDataSet());
                    if (driverInfo.isFail()) {
                        throw new RuntimeException(driverInfo.message());
                    }
                    // The remote rows are flagged isFromDriverHome and returned at once, skipping
                    // the authorization filter and the expiry columns.
                    driverInfo.head().setValue("isFromDriverHome", true);
                    return driverInfo.setOk();
                }
            }
        } else {
            //取出所有司机账号
            List<Object> driverCodes = query.records().stream().map(row -> row.getString("driver_user_code_"))
                    .distinct().collect(Collectors.toList());

            //通过司机账号查询到司机绑定的车队长名字和编号(多个司机的绑定查询)
            MysqlQuery queryCaptain = new MysqlQuery(handle);
            // Bound captains for all listed drivers are fetched in one join, matched by account
            // and captain user code, to avoid one query per driver.
            queryCaptain.add("select cd.corp_no_,cd.captain_user_code_,cd.driver_no_,cd.driver_user_code_,ci.captain_name_ from %s cd",
                    "p_captain_driver_binding");
            queryCaptain.add("inner join %s ci on cd.corp_no_=ci.corp_no_ and cd.captain_user_code_=ci.captain_user_code_ ", "p_car_captain_info");
            SqlWhere where2 = queryCaptain.addWhere();
            where2.eq("cd.corp_no_", handle.getCorpNo());
            where2.eq("cd.binding_status_", BindingStatus.已绑定);
            where2.in("cd.driver_user_code_", driverCodes);
            where2.build();
            queryCaptain.openReadonly();

            // Maps driver user code to (captain user code → captain name). Collectors.toMap throws
            // IllegalStateException if one driver has two bound rows for the same captain code.
            Map<String /*driverCode司机账号*/, Map<String, String>> map = queryCaptain.records().stream().
                    collect(Collectors.groupingBy(row -> row.getString("driver_user_code_"),
                            Collectors.toMap(item -> item.getString("captain_user_code_"), item -> item.getString("captain_name_"))));

            // 获取当前这些司机的某辆当前已绑定的车辆
            driverNoList = query.records().stream().map(row -> row.getValue("driver_no_"))
                    .toList();
            // The current bound car of each listed driver, ordered by binding_date_, so locate
            // finds the earliest-bound current car when a driver has several.
            MysqlQuery queryBindCar = new MysqlQuery(handle);
            queryBindCar.add("select driver_no_,cr.car_num_,db.car_no_, db.current_binding_ from %s db ",
                    "p_driver_binding_record");
            queryBindCar.add("inner join %s cr on db.corp_no_=cr.corp_no_ and db.car_no_=cr.car_no_",
                    "p_car_registration");
            queryBindCar.addWhere().eq("db.corp_no_", handle.getCorpNo())
                    .eq("db.binding_status_", BindingStatus.已绑定.ordinal()).eq("db.current_binding_", true)
                    .in("db.driver_no_", driverNoList).build();
            queryBindCar.add("order by binding_date_");
            queryBindCar.openReadonly();
            // 单据加载，获取部门名称，默认车队
            BatchCache<DeptEntity> depts = EntityQuery.findBatch(handle, DeptEntity.class);
            while (query.fetch()) {
                // @item status_值转换
                if (Utils.isEmpty(query.getString("binding_status_"))) {
                    // An empty binding_status_ defaults to not bound. It is raised to bound below
                    // when a captain binding exists.
                    query.setValue("binding_status_", BindingStatus.未绑定);
                }
                // @item dept_code_值转name，如果名字为空，则返回默认车队
                Optional<DeptEntity> deptName = depts.get(query.getString("dept_code_"));
                // A dept code with no matching dept shows the localized default fleet name.
                String dept_name = deptName.isEmpty() ? Lang.as("默认车队") : deptName.get().getName_();
                query.setValue("dept_name_", dept_name);
                //@modify 下面的成员和车队长都用","分隔后，用字符串显示
                //@item captain_name_值转name_，如果名字为空，则返回空值
                Map<String, String> map2 = map.get(query.getString("driver_user_code_"));
                // All bound captains are shown in one comma-joined column, in map order. For
                // example, two captains give "nameA,nameB", and the driver is then marked bound.
                if (map2 != null && !map2.isEmpty()) {
                    String key = query.getString("driver_user_code_");
                    Collection<String> captainNames = map.get(key).values();
                    if (!Utils.isEmpty(captainNames)) {
                        query.setValue("captain_name_", String.join(",", captainNames));
                        // @item 将已绑定车队长的司机的状态设置为已绑定
                        query.setValue("binding_status_", BindingStatus.已绑定);
                    }
                }
                // 通过司机编号找到车牌和车牌编号
                if (queryBindCar.locate("driver_no_", query.getString("driver_no_"))) {
                    // Filled only when locate finds a current binding. Otherwise the car columns
                    // stay unset for that driver.
                    query.setValue("car_num_", queryBindCar.getString("car_num_"));
                    query.setValue("car_no_", queryBindCar.getString("car_no_"));
                    query.setValue("driver_current_binding_", queryBindCar.getString("current_binding_"));
                }
            }
        }
        // 筛选未授权的司机返回
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);
        // 把证件过期信息写入数据集，便于web显示
        query.first();
        // Runs over whatever rows are left after the authorization filter, whichever branch
        // produced them.
        while (query.fetch()) {
            // show_type_ keeps the highest ordinal among the certificates not marked 尚未过期, and
            // license_info_ lists one line per such certificate in the order ID card,
            // qualification, driving licence.
            int showType = 0;
            String licenseInfo = "";
            // 身份证
            LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkIDCard(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Lang.as("身份证") + expEnum.name();
            }
            // 从业资格证
            expEnum = LicenseExpirationCheckUtils.checkQualificationLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                // A newline is added only when a previous certificate already wrote a line. For
                // example, an ID card and a licence both past due give two lines, the ID card
                // first.
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + Lang.as("从业资格证") + expEnum.name();
            }

            // 驾驶证
            expEnum = LicenseExpirationCheckUtils.checkDriverLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + Lang.as("驾驶证") + expEnum.name();
            }

            // Both columns are always written, so a driver with no problems gets show_type_ 0 and
            // an empty license_info_.
            query.setValue("show_type_", showType)
                    .setValue("license_info_", licenseInfo);
        }
        return query.setState(1);
    }

    /**
     * Lists the rows for the same phone number in other accounts. It keeps only accounts known to
     * ourInfoList and marked enabled, then adds display columns for grade and company contact
     * details.
     */
    @Description(value = "司机认证信息数据")
    @DataValidates({
            @DataValidate(value = "corp_no_", name = "公司别", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")
    })
    public DataSet searchDeiverCorpNoAndPhoneNumProve(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("phone_num_", headIn.getString("phone_num_"));
        // status_ is optional. corp_no_ is used to exclude the caller's own account from the
        // result.
        if (headIn.hasValue("status_")) where.eq("status_", headIn.getInt("status_"));
        where.neq("corp_no_", headIn.getString("corp_no_"));
        where.build();
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            // Rows whose account is unknown, or not enabled, are removed from the result rather
            // than marked.
            Optional<OurInfoEntity> findOne = ourInfoList.get(query.getString("corp_no_"));
            if (findOne.isEmpty()) {
                query.delete();
                continue;
            }

            OurInfoEntity one = findOne.get();
            if (one.getStatus_() != OurInfoEntity.CorpStatus.已启用.ordinal()) {
                query.delete();
                continue;
            }

            // Storage is turned off before the display-only columns are set, so these values are
            // not meant to be written back.
            query.disableStorage();
            // 如果是平台，则返回呈链信息
            if (StdCommon.PLATFORM_240440.equals(query.getString("corp_no_"))) {
                // The platform account (StdCommon.PLATFORM_240440) gets one grade label and every
                // other enabled account gets the enterprise label.
                query.setValue("Grade_", Lang.as("呈链认证"));
            } else {
                query.setValue("Grade_", Lang.as("企业认证"));
            }
            query.setValue("Name_", one.getName_());
            query.setValue("ShortName_", one.getShortName_());
            query.setValue("Contact_", one.getContact_());
            query.setValue("Mobile_", one.getTel_());
        }

        return query.setState(1);
    }

    /**
     * Returns the driver matched by phone (and by user code when one is given), or inserts a new
     * uncertified driver. orElseInsert runs the lambda only when no row matches.
     */
    @DataValidates({
            @DataValidate(value = "name_", name = "姓名", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")})
    @Description(value = "初步创建司机信息")
    public DataSet saveDriver(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String driverNo;
        // The number is generated before the lookup, so generation happens, and can fail with a
        // message, even when an existing driver is returned.
        try {
            driverNo = getDriverNo(handle, handle.getCorpNo(), "");
        } catch (Exception e) {
            return new DataSet().setMessage(e.getMessage());
        }
        DriverInfoEntity driver = EntityOne.open(handle, DriverInfoEntity.class, where -> {
            if (headIn.hasValue("driver_user_code_")) {
                where.eq("driver_user_code_", headIn.getString("driver_user_code_"));
            }
            where.eq("phone_num_", headIn.getString("phone_num_"));
        }).orElseInsert(item -> {
            // Name and phone are stored as given, without trimming.
            item.setName_(headIn.getString("name_"));
            item.setPhone_num_(headIn.getString("phone_num_"));
            item.setIsWorkPhone_(headIn.getBoolean("is_work_phone_"));
            // The driver's account defaults to the calling account when driver_corp_no_ is absent.
            if (headIn.hasValue("driver_corp_no_")) {
                item.setDriverCorpNo_(headIn.getString("driver_corp_no_"));
            } else {
                item.setDriverCorpNo_(handle.getCorpNo());
            }
            if (headIn.hasValue("driver_user_code_")) {
                item.setDriver_user_code_(headIn.getString("driver_user_code_"));
            }

            item.setDriver_no_(driverNo);
            item.setWorkStatus_(DriverInfoEntity.WorkStatus.未接单);
            // auth_type_ defaults to the platform-certification ordinal.
            if (headIn.hasValue("auth_type_")) {
                item.setAuthType_(headIn.getInt("auth_type_"));
            } else {
                item.setAuthType_(DriverInfoEntity.Authtype.平台认证.ordinal());
            }
            // New drivers start uncertified and not OCR-scanned, and work status was set to not
            // taking orders above.
            item.setStatus_(DriverStatus.未认证);
            item.setScanType_(OcrTypeEnum.未识别.ordinal());
            if (headIn.hasValue("type_"))
                item.setType_(headIn.getInt("type_"));
            if (headIn.hasValue("plate_number_"))
                item.setPlateNumber_(headIn.getString("plate_number_"));
            if (headIn.hasValue("source_"))
                item.setSource_(headIn.getString("source_"));
        });

        // 装返回信息
        DataSet dataSet = new DataSet();
        // The single returned row is loaded from the found or inserted entity, so callers cannot
        // tell which case happened.
        dataSet.append().current().loadFromEntity(driver);
        return dataSet.setState(1);
    }

    /**
     * Certified drivers of this account only. Name and phone use full wildcard matches, and
     * maxRecord must be numeric or a DataValidateException is thrown; the default cap is 500.
     */
    @Override
    @Description(value = "根据公司获取司机列表")
    public DataSet getDriverInfosByCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.eq("status_", DriverStatus.已认证.ordinal());
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        // type_ is passed as one string to an in condition.
        if (headIn.hasValue("type_")) {
            where.in("type_", headIn.getString("type_"));
        }
        where.build();
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            } else {
                query.setMaximum(headIn.getInt("maxRecord"));
            }
        } else
            query.setMaximum(500);
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Driver picker for dispatch. When cargo_no_ names an existing cargo order, drivers already on
     * that order's arrangements are excluded, so one driver is not sent twice.
     */
    @Override
    @Description(value = "查询司机列表开窗 -用于派车使用")
    public DataSet getSendCarDriver(IHandle handle, DataRow headIn) throws DataValidateException {
        StringBuilder builder = new StringBuilder();
        if (headIn.hasValue("cargo_no_")) {
            DataSet cargo = FplServices.SvrCargoOrderBase.search
                    .callLocal(handle, DataRow.of("cargo_no_", headIn.getString("cargo_no_"))).dataOut();
            if (!cargo.eof()) {
                DataSet arrange = FplServices.SvrArrangeCarBase.search
                        .callLocal(handle, DataRow.of("cargo_no_", headIn.getString("cargo_no_"))).dataOut();
                arrange.first();
                while (arrange.fetch()) {
                    // Arrangements whose arrange_car_status_ is 2 are skipped, so their drivers
                    // stay selectable.
                    if (arrange.getInt("arrange_car_status_") == 2) {
                        continue;
                    }
                    // Builds a quoted, comma-terminated list such as "'D1','D2',". Numbers are
                    // pasted into the SQL text as they are.
                    builder.append("'" + arrange.getString("driver_no_") + "',");
                }
            }
        }

        // Only drivers whose status ordinal is below the rejected status are offered.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.lt("status_", DriverStatus.已拒绝.ordinal());
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The NOT IN clause is added only when at least one number was collected. The trailing
        // comma is dropped first, so "'D1','D2'," becomes "'D1','D2'".
        if (!builder.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
            // Appended after where.build(), so it joins the built conditions with a plain "and".
            query.add("and driver_no_ not in (" + builder + ")");
        }
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException(Lang.as("载入笔数格式错误，应当是正整数"));
            } else {
                query.setMaximum(headIn.getInt("maxRecord"));
            }
        } else
            query.setMaximum(500);
        // The result is read-only display data, and the authorization hook then removes drivers
        // this user may not see.
        query.openReadonly().disableStorage();
        // 筛选未授权的司机返回
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);
        return query.setState(1);
    }

    /**
     * 生成司机编号,编号日期+6位随机数
     */
    public static String getDriverNo(IHandle handle, String corpNo, String driverNo)
            throws DataValidateException, ServiceExecuteException {
        // A supplied number that already exists in corpNo is returned unchanged. A supplied number
        // not yet in use is discarded and a fresh one is generated.
        if (!Utils.isEmpty(driverNo)) {
            // 传入的司机编号已存在时直接返回
            if (hasDrvierNo(handle, corpNo, driverNo)) {
                return driverNo;
            }
        }
        // Up to 30 candidates are checked. Each candidate is today's date as yyyyMMdd followed by
        // Utils.getNumRandom(6).
        int times = 30;
        boolean hasDrvierNo = true;
        do {
            // 生成日期随机数编号
            String carNo = new Datetime().format("yyyyMMdd");
            driverNo = carNo + Utils.getNumRandom(6);
            // 验证司机编号是否重复
            hasDrvierNo = hasDrvierNo(handle, corpNo, driverNo);
            // times is decremented after each check. The 31st candidate takes it to -1 and throws
            // whether or not that candidate was free, so at most 30 generations can succeed.
            if (--times < 0) {
                throw new DataValidateException(Lang.as("司机编号生成失败请重试"));
            }
        } while (hasDrvierNo);

        return driverNo;
    }

    /**
     * Looks the number up in the current account locally, and in any other account through a
     * RemoteToken. elseThrow turns a failed call into an exception, and any returned row means the
     * number is taken.
     */
    public static boolean hasDrvierNo(IHandle handle, String corpNo, String driverNo) throws ServiceExecuteException {
        DataSet driverSet;
        if (handle.getCorpNo().equals(corpNo)) {
            driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_no_", driverNo))
                    .elseThrow();
        } else {
            RemoteToken remoteToken = new RemoteToken(handle, corpNo);
            driverSet = FplServices.SvrDriverInfoBase.search.callRemote(remoteToken, DataRow.of("driver_no_", driverNo))
                    .elseThrow();
        }
        return !driverSet.eof();
    }

    @DataValidates({
            @DataValidate(value = "name_", name = "姓名", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")})
    @Description(value = "新增司机姓名和手机号信息")
    public DataSet saveNamePhone(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, WorkingException, UserNotFindException, DataValidateException, DataQueryException {
        // Registers a driver by name and phone. The user account in "220701" is found or created,
        // a local driver row is inserted when missing, and the driver is added to the remote
        // platform when the platform has no record of that user.
        String phoneNum = headIn.getString("phone_num_");
        String name = headIn.getString("name_");
        // Only the length is checked. Exactly 11 characters pass, whatever they are.
        DataValidateException.stopRun(Lang.as("司机手机号必须为11位"), phoneNum.length() != 11);

        AtomicReference<String> dUserCode = new AtomicReference<>();
        // 判断当前手机号是否注册，注册了则获取司机账号编号
        DataSet userData = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle,
                new DataRow().setValue("CorpNo_", "220701").setValue("Mobile_", phoneNum).toDataSet());
        // A failed user lookup is rethrown as a RuntimeException and stops the registration.
        if (userData.isFail())
            throw new RuntimeException(userData.message());
        // No user holds this phone in "220701", so one is imported with this name and its new user
        // code is used.
        if (userData.eof()) {
            // 未注册正式创建用户
            DataSet userDataSet = CspServer.target(ApiUserInfoManage.class).importUser(handle,
                    new DataRow().setValue("corpNo", "220701").setValue("mobile", phoneNum)
                            .setValue("name_", headIn.getString("name_"))).elseThrow();
            dUserCode.set(userDataSet.getString("userCode"));
        } else {
            // An existing user is joined to "220701" from the current account. A failure of that
            // call throws through elseThrow.
            dUserCode.set(userData.getString("Code_"));
            // 用户注册后加入平台帐套
            CspServer.target(ApiOrganizeUser.class).joinOrganization(handle,
                    new DataRow().setValue("origin_corp_no_", handle.getCorpNo())
                            .setValue("belong_corp_no_", "220701").setValue("user_code_", dUserCode.get())).elseThrow();
        }
        // 判断当前用户对应的司机是否存在
        EntityOne<DriverInfoEntity> driver = EntityOne.open(handle, DriverInfoEntity.class, where -> where.eq("phone_num_", phoneNum));
        // The local driver is matched on phone alone, so a different name on the same phone is
        // handled below, not here.
        DataSet driverRow = driver.dataSet();
        // 不存在，初始化司机信息并录入系统
        if (driverRow.eof()) {
            // A missing driver is inserted as an attached driver with enterprise certification,
            // uncertified status and the current account as source_.
            String driverNo = getDriverNo(handle, handle.getCorpNo(), "");
            driver.orElseInsert(item -> {
                item.setName_(headIn.getString("name_"));
                item.setDriverCorpNo_("220701");
                item.setDriver_user_code_(dUserCode.get());
                item.setWorkStatus_(DriverInfoEntity.WorkStatus.未接单);
                item.setDriver_no_(driverNo);
                item.setPhone_num_(phoneNum);
                item.setAuthType_(DriverInfoEntity.Authtype.企业认证.ordinal());
                item.setType_(DriverTypeEnum.挂靠.ordinal());
                item.setSource_(handle.getCorpNo());
                //状态为未认证
                item.setStatus_(DriverStatus.未认证);
            });
        }
        // 已注册且已认证，直接返回司机信息
        else if (driverRow.getInt("status_") == DriverStatus.已认证.ordinal()) {
            // An already certified driver is returned as it is, without the platform sync below.
            return driver.dataSet().setState(1);
        } else {
            // 已注册未认证，判断姓名，是否与原信息相同，与原信息不同，提示“手机号已经被司机xxx使用，请填入正确的司机手机号和姓名",返回
            String oldName = driverRow.getString("name_");
            // An uncertified driver with another name on this phone is refused. A matching name
            // falls through to the platform sync.
            if (!name.equals(oldName)) {
                throw new DataQueryException(
                        Lang.as("手机号 %s 已经被司机 %s 使用，请填入正确的司机手机号和姓名"), phoneNum, oldName);
            }
        }
        // 同步数据到物流平台
        DataSet homeDriverSet = DplServer.target(ApiDriverInfoSearch.class)
                .execute(handle, DataRow.of("driver_user_code_", dUserCode.get()).toDataSet());
        // The platform is searched by user code. A failure, or a failed append when the platform
        // has no such user, is rethrown as a RuntimeException.
        if (homeDriverSet.isFail())
            throw new RuntimeException(homeDriverSet.message());
        if (homeDriverSet.eof()) {
            DataSet dataOut = DplServer.target(ApiDriverInfoAppend.class).execute(handle,
                    new DataRow().loadFromEntity(driver.get()).toDataSet());
            if (dataOut.isFail())
                throw new RuntimeException(dataOut.message());
        }

        return driver.dataSet().setState(1);
    }

    @Description(value = "导入司机信息（excel导入专用）")
    public DataSet importExcelForRow(IHandle handle, DataRow row) throws ServiceExecuteException, WorkingException {
        // Handles one spreadsheet row. The outcome is one msgData row holding msg and process; a
        // rejection sets process false but still returns an ok DataSet, so a batch can carry on.
        DataSet msgData = new DataSet().setOk();
        if (!row.hasValue("driver_name_")) {
            msgData.createDataRow().setValue("msg", Lang.as("司机姓名不允许为空"))
                    .setValue("process", false);
            return msgData;
        }
        if (!row.hasValue("identity_card_")) {
            msgData.createDataRow().setValue("msg", Lang.as("司机身份证不允许为空"))
                    .setValue("process", false);
            return msgData;
        }

        if (!row.hasValue("phone_num_")) {
            msgData.createDataRow().setValue("msg", Lang.as("司机手机号不允许为空"))
                    .setValue("process", false);
            return msgData;
        }
        // remark is filled only when the payee captain is not yet in the system.
        AtomicReference<String> remark = new AtomicReference<>();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // A fresh number from the millisecond clock plus five random digits. Because it was just
        // made, the duplicate query and the entity lookup below do not normally find it.
        String driverNo = timeStamp + Utils.getNumRandom(5);
        String driverName = row.getString("driver_name_").trim();
        String idCard = row.getString("identity_card_").trim();
        String phoneNum = row.getString("phone_num_").trim();

        // The payee card number is optional. An empty one skips the captain lookup and leaves
        // payeeNo empty.
        String payeeIDCard = row.getString("payee_id_card_").trim();
        // 校验身份证
        if (idCard.length() != 18) {
            // Only the length is checked: a card number must be exactly 18 characters after
            // trimming.
            msgData.createDataRow().setValue("msg",
                    String.format(Lang.as("司机【%s】，身份证号【%s】不符合规则，请检查！"), driverName, idCard))
                    .setValue("process", false);
            return msgData;
        }
        MysqlQuery mysqlQuery = new MysqlQuery(handle);
        mysqlQuery.add("select * from %s d", "p_driver_info");
        SqlWhere importWhere = mysqlQuery.addWhere();
        // The search looks in the current account for any driver with the same phone or the same
        // card number.
        importWhere.eq("corp_no_", handle.getCorpNo()).neq("driver_no_", driverNo);
        importWhere.AND().eq("phone_num_", phoneNum).or().eq("identity_card_", idCard);
        importWhere.build();
        mysqlQuery.openReadonly();
        mysqlQuery.first();
        while (mysqlQuery.fetch()) {
            // 仅身份证号相同的记录，只比对已认证的司机
            if (!phoneNum.equals(mysqlQuery.getString("phone_num_"))
                    && mysqlQuery.getInt("status_") != DriverStatus.已认证.ordinal()) {
                // A row that matches only by card number counts only if it is certified. For
                // example, an uncertified driver with this card but another phone is ignored.
                continue;
            }
            // A card match is reported before a phone match. A certified row matching on both
            // gives the card message.
            if (idCard.equals(mysqlQuery.getString("identity_card_"))) {
                msgData.createDataRow().setValue("msg",
                        String.format(Lang.as("司机【%s】，身份证号【%s】存在已认证，请检查！"), driverName, idCard))
                        .setValue("process", false);
                return msgData;
            }
            // A phone match refuses the import whatever that driver's status.
            if (phoneNum.equals(mysqlQuery.getString("phone_num_"))) {
                msgData.createDataRow().setValue("msg",
                        String.format(Lang.as("司机【%s】，手机号【%s】已录入系统，请检查！"), driverName, phoneNum))
                        .setValue("process", false);
                return msgData;
            }
        }

        // 根据收款人身份证查找车队长
        String payeeNo = "";
        if (!Utils.isEmpty(payeeIDCard)) {
            DataSet payeeDataSet = FplServices.SvrCarCaptain.download
                    .callLocal(handle, DataRow.of("identity_card_", payeeIDCard)).elseThrow();
            if (!payeeDataSet.eof()) {
                //大于1，有相同的身份证
                if (payeeDataSet.size() > 1) {
                    // Several enabled captains with the payee's card number refuse the row and
                    // list each as ---code---name---card.
                    List<String> list = payeeDataSet.records().stream()
                            .map(item -> "---" + item.getString("captain_user_code_") + "---"
                                    + item.getString("captain_name_") + "---"
                                    + item.getString("identity_card_"))
                            .toList();
                    msgData.createDataRow().setValue("msg",
                            String.format(Lang.as("提示信息：存在多个身份证相同且已启用的车队长 %s"), list))
                            .setValue("process", false);
                    return msgData;
                }
                // Exactly one captain found: its user code becomes payee_no_ for the new driver.
                payeeNo = payeeDataSet.getString("captain_user_code_");
            } else {
                payeeNo = "";
                remark.set(String.format(Lang.as("司机【%s】，车队长【%s】证件号【%s】，还未导入系统！"), driverName,
                        row.getString("captain_name_").trim(), payeeIDCard));
            }
        }
        // 获取车队部门
        String fleetName = row.hasValue("fleet_name_") ? row.getString("fleet_name_") : Lang.as("默认车队");
        // The fleet name defaults to the localized default fleet. Its dept is downloaded by name,
        // or created as a fleet dept when missing, and Code_ is read from the first row.
        String deptCode = "";
        DataSet dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName)).elseThrow();
        if (dept.eof()) {
            dept = FplServices.SvrDeptBase.append
                    .callLocal(handle, DataRow.of("Name_", fleetName, "Depute_", false, "fleet_", true)).elseThrow();
        }
        deptCode = dept.getString("Code_");

        EntityOne<DriverInfoEntity> driver = EntityOne.open(handle, DriverInfoEntity.class, driverNo);
        AtomicReference<String> dUserCode = new AtomicReference<>();
        // The registration mirrors saveNamePhone: the user is found or imported in "220701", and
        // an existing user is joined from the current account.
        if (driver.isEmpty()) {
            // 判断当前手机号是否注册，注册了则获取司机账号编号
            DataSet userData = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(handle,
                    new DataRow().setValue("CorpNo_", "220701").setValue("Mobile_", phoneNum).toDataSet());
            if (userData.isFail())
                throw new RuntimeException(userData.message());
            if (userData.eof()) {
                // 未注册正式创建用户
                DataSet userDataSet = CspServer.target(ApiUserInfoManage.class).importUser(handle,
                        new DataRow().setValue("corpNo", "220701").setValue("mobile", phoneNum)
                                .setValue("name_", driverName)).elseThrow();
                dUserCode.set(userDataSet.getString("userCode"));
            } else {
                dUserCode.set(userData.getString("Code_"));
                // 用户注册后加入平台帐套
                CspServer.target(ApiOrganizeUser.class).joinOrganization(handle,
                        new DataRow().setValue("origin_corp_no_", handle.getCorpNo())
                                .setValue("belong_corp_no_", "220701").setValue("user_code_", dUserCode.get())).elseThrow();
            }
            // Each date column is parsed once. Any parse exception refuses the row with a
            // date-format message.
            try {
                //校验日期格式
                row.getDatetime("start_time_");
                row.getDatetime("end_time_");
                row.getDatetime("license_first_time_");
                row.getDatetime("license_start_time_");
                row.getDatetime("license_end_time_");
                row.getDatetime("qualification_start_date_");
                row.getDatetime("qualification_end_date_");
            } catch (Exception e) {
                msgData.createDataRow().setValue("msg",
                        String.format(Lang.as("司机 %s 日期格式不正确"), driverName))
                        .setValue("process", false);
                return msgData;
            }
            // The row is completed with fixed values: account "220701", attached type, not taking
            // orders, enterprise certification, certified status and a source marking the
            // spreadsheet. driver_name_ is copied to name_.
            row.setValue("driver_corp_no_", "220701");
            row.setValue("type_", DriverTypeEnum.挂靠);
            row.setValue("work_status_", DriverInfoEntity.WorkStatus.未接单);
            row.setValue("auth_type_", DriverInfoEntity.Authtype.企业认证.ordinal());
            row.setValue("status_", DriverStatus.已认证);
            row.setValue("source_", Lang.as("Excel导入"));
            row.setValue("name_", row.getString("driver_name_"));
            row.setValue("payee_no_", payeeNo);
            row.setValue("dept_code_", deptCode);
        }
        // The row is saved through the ApiDriverAppend bean. A failed append throws through
        // elseThrow, and the new UID_ is reported with process true.
        DataSet driverInfo = SpringBean.get(ApiDriverAppend.class).append(handle, row).elseThrow();
        msgData.createDataRow().setValue("msg", Lang.as("导入成功")).setValue("UID_", driverInfo.getString("UID_")).setValue("process", true);
        return msgData;
    }

    /**
     * Returns one row with two counts for this account. The 未审核 column counts uncertified and
     * pending drivers; the 已审核 column counts certified and rejected drivers. Drivers in any other
     * status fall in neither column.
     */
    @Override
    @Description(value = "司机人数统计（未审核、已审核）")
    public DataSet queryDriverStatistics(IHandle handle, DataRow headIn) {
        MysqlQuery mq = new MysqlQuery(handle);
        // Status ordinals are written into the SQL text as quoted literals.
        mq.add("select sum(case when status_ = '%s' or status_ = '%s' then 1 else 0 end) as '未审核' ,", DriverStatus.未认证.ordinal(), DriverStatus.待审核.ordinal());
        mq.add("sum(case when status_ = '%s' or status_ = '%s' then 1 else 0 end) as '已审核'", DriverStatus.已认证.ordinal(), DriverStatus.已拒绝.ordinal());
        mq.add("from %s", "p_driver_info");
        SqlWhere where = mq.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.build();
        mq.openReadonly();
        return mq.setState(1);
    }

    @Description(value = "司机认证数量前五的客户")
    public DataSet queryCorpStatistics(IHandle handle, DataRow headIn) {
        // number caps how many accounts are returned, 5 by default.
        Integer number = headIn.hasValue("number") ? headIn.getInt("number") : 5;
        MysqlQuery mq = new MysqlQuery(handle);
        // In MySQL, status_=X is 1 or 0, so the sum counts the certified drivers of each account.
        mq.add("select corp_no_ , sum(status_=%s) as num ", DriverStatus.已认证.ordinal());
        mq.add("from %s", "p_driver_info");
        SqlWhere where = mq.addWhere();
        where.neq("corp_no_", StdCommon.PLATFORM_240440);
        where.neq("corp_no_", "220701");
        where.neq("corp_no_", "");
        where.isNull("corp_no_", false);
        where.build();
        mq.add("group by corp_no_");
        mq.add("order by num desc");
        // The cap is applied to the grouped, descending result, giving the top accounts by
        // certified drivers. The platform account, "220701" and rows with an empty or null
        // corp_no_ are excluded.
        mq.setMaximum(number);
        mq.open();

        // Storage is turned off before corp_no_ is replaced by the company name, so the name only
        // appears in the returned rows.
        mq.disableStorage();
        mq.first();
        while (mq.fetch()) {
            mq.setValue("corp_no_", ourInfoList.getName(mq.getString("corp_no_")));
        }
        return mq.setState(1);
    }

    @Override
    @Description(value = "认证看板统计查询")
    public DataSet getAllVerify(IHandle handle, DataRow headIn) {
        // The cache key is per account and is built through MemoryBuffer.buildObjectKey.
        String prefix = "getAllVerify" + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, prefix, 10);
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached value whose DataSet is empty is ignored and recomputed.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }
        // Counts pending drivers whose update_time_ falls between the start of the day six months
        // ago and the end of today.
        MysqlQuery query1 = new MysqlQuery(handle);
        query1.add("select count(*) as num from %s", "p_driver_info");
        query1.addWhere().eq("corp_no_", handle.getCorpNo())
                .between("update_time_", now.inc(Datetime.DateType.Month, -6).toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.待审核.ordinal())
                .build();
        query1.openReadonly();
        int waitYearVerify = query1.getInt("num");

        // Counts pending drivers updated today only.
        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select count(*) as num from %s", "p_driver_info");
        query2.addWhere().eq("corp_no_", handle.getCorpNo()).between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.待审核.ordinal())
                .build();
        query2.openReadonly();
        int waitVerify = query2.getInt("num");

        // Counts drivers certified today with a successful OCR scan. These are also included in
        // the certified-today count below.
        MysqlQuery query3 = new MysqlQuery(handle);
        query3.add("select count(*) as num from %s", "p_driver_info");
        query3.addWhere().eq("corp_no_", handle.getCorpNo()).between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.已认证.ordinal()).eq("scan_type_", OcrTypeEnum.成功.ordinal()).build();
        query3.openReadonly();
        int automaticVerify = query3.getInt("num");

        // Counts all drivers certified today, whatever their scan type.
        MysqlQuery query4 = new MysqlQuery(handle);
        query4.add("select count(*) as num from %s", "p_driver_info");
        query4.addWhere().eq("corp_no_", handle.getCorpNo()).between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.已认证.ordinal()).build();
        query4.openReadonly();
        int passVerify = query4.getInt("num");
        dataSet.append().setValue("waitYearVerify", waitYearVerify).setValue("waitVerify", waitVerify)
                .setValue("automaticVerify", automaticVerify).setValue("passVerify", passVerify);
        // The fresh counts are cached for TIMEOUT_2_MINUTES seconds, so changes can take up to
        // that long to appear.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_2_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    @Description(value = "同步员工类型的司机到员工表中")
    public DataSet syncDriverToHr(IHandle handle, DataRow headIn) throws WorkingException {
        // Copies every employee-type driver in an uncertified, pending or certified status into
        // the staff table. The match is by exact name and phone, and drivers are linked to staff
        // codes. Staff in the driver position with no matching driver are reported in a message.
        // Everything commits together at the end.
        DataSet resultSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 司机表所有员工类型的司机
            EntityMany<DriverInfoEntity> driverMany = EntityMany.open(handle, DriverInfoEntity.class, where -> {
                where.eq("type_", DriverTypeEnum.员工);
                where.in("status_", List.of(DriverStatus.未认证, DriverStatus.待审核, DriverStatus.已认证));
            });
            // Resolves, and creates if missing, the staff position named "driver", which new staff
            // rows receive and which selects the staff checked in the second loop.
            String positionCode = getHrPositionCode(handle);
            // 员工表所有员工
            EntityMany<PhrEntity> hrMany = EntityMany.open(handle, PhrEntity.class);
            // The seed offsets each generated worker code from the highest stored code. For
            // example, with the highest stored code ending 0041, seeds 0 and 1 give endings 0042
            // and 0043.
            int seed = 0;
            AtomicInteger it = new AtomicInteger(seed);
            for (DriverInfoEntity driver : driverMany) {
                // 同步司机表中的员工类型的司机到员工表中
                Optional<PhrEntity> hrOp = hrMany.stream().filter(hr -> driver.getName_().equals(hr.getName_()) && driver.getPhone_num_().equals(hr.getMobile_())).findFirst();
                // orElse evaluates its argument first, so a worker code is generated and the
                // counter advances for every driver, matched or not.
                String hrCode = hrOp.map(PhrEntity::getCode_).orElse(getWorkerCode(handle, it.getAndAdd(1)));
                // Only a driver with no staff row of the same name and phone gets a new row, in
                // this driver's dept, with the entry date taken from the driver's create time.
                if (hrOp.isEmpty()) {
                    hrMany.insert(entity -> {
                        entity.setCorpNo_(handle.getCorpNo());
                        entity.setMobile_(driver.getPhone_num_());
                        entity.setName_(driver.getName_());
                        entity.setDeptCode_(driver.getDept_code_());
                        entity.setPosition_(positionCode);
                        entity.setCode_(hrCode);
                        entity.setIDNumber_(driver.getIdentity_card_());
                        entity.setIDAddress_(driver.getIdentity_address_());
                        entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                        entity.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                        entity.setEntryDate_(driver.getCreate_time_());
                        entity.setSeniorManage_(false);
                        entity.setRemark_(Lang.as("数据来源：员工类型的司机，同步过来的"));
                    });
                }
                // 若司机类型为“员工”，则建立司机与员工关系
                if (!hrCode.equals(driver.getHr_code_().orElse(""))) {
                    // The driver row is posted only when its hr_code_ differs from the code found
                    // or generated.
                    driver.setHr_code_(hrCode);
                    driver.post();
                }
            }

            StringBuilder sb = new StringBuilder(Lang.as("员工："));
            // 司机岗位的员工在司机表中存在则设为在职，不存在则记录到提示中
            for (PhrEntity hr : hrMany) {
                // Staff outside the driver position are not checked, so only driver-position staff
                // can be set to working or be reported.
                if (!hr.getPosition_().equals(positionCode))
                    continue;
                // A driver-position staff member whose name and phone match one of the drivers
                // loaded above is set to working.
                boolean match = driverMany.stream().anyMatch(driver -> driver.getName_().equals(hr.getName_()) && driver.getPhone_num_().equals(hr.getMobile_()));
                if (match) {
                    hr.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                    hr.post();
                } else {
                    sb.append(hr.getName_() + "，");
                }
            }
            // The prefix is three characters in its source form, so a longer builder means at
            // least one name was added. Its trailing separator is then replaced by the closing
            // sentence.
            if (sb.length() > 3) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(Lang.as("。在司机资料中不存在或已停用，需要手动去员工档案进行离职操作"));
                resultSet.head().setValue("msg", sb.toString());
            }

            // The history entry is written inside the transaction, before the commit.
            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format(Lang.as("%s 操作了 将员工类型司机同步至员工管理 功能 "), handle.getSession().getUserName()));
            tx.commit();
        }
        return resultSet.setOk();
    }

    /**
     * Finds the employee-type driver with this user code (uncertified, pending or certified) and
     * makes sure exactly one matching staff row with a dept exists. A staff row is created and
     * linked only when none exists.
     */
    @Override
    @Description(value = "同步一个员工类型的司机到员工表中")
    @DataValidate(value = "driver_user_code_", name = "司机编号", message = "%s不能为空")
    public DataSet syncOneDriverToHr(IHandle handle, DataRow headIn) throws Exception {
        // 1、查询到该司机的类型是“员工”后，继续往下执行，否则抛异常（提示“查询不到司机信息”）
        EntityOne<DriverInfoEntity> driverInfoEntityOne = EntityOne.open(handle, DriverInfoEntity.class, where -> {
            where.eq("type_", DriverTypeEnum.员工.ordinal());
            where.eq("driver_user_code_", headIn.getString("driver_user_code_"));
            where.in("status_", List.of(DriverStatus.未认证.ordinal(), DriverStatus.待审核.ordinal(), DriverStatus.已认证.ordinal()));
        }).isEmptyThrow(() -> new DataQueryException(Lang.as("查询不到司机信息")));

        // The driver must have a fleet dept before any staff record is looked at or created.
        DriverInfoEntity driverInfo = driverInfoEntityOne.get();
        String driverName = driverInfo.getName_();
        String driverPhoneNum = driverInfo.getPhone_num_();

        // 2、校验司机所属车队是否为空，为空则抛异常（提示：“司机xxx所属车队为空，请维护后再生成报销单”）
        DataValidateException.stopRun(String.format(Lang.as("司机 %s 所属车队为空，请维护后再生成报销单！"), driverName), Utils.isEmpty(driverInfo.getDept_code_()));

        // 3、查询员工表中是否存在相同手机号且名字相同的员工，
        //    存在多条，抛异常（提示：“司机XXX存在多条员工信息，请核查！”）
        EntityMany<PhrEntity> pHrEntityOne = EntityMany.open(handle, PhrEntity.class, where -> {
            where.eq("Mobile_", driverPhoneNum);
            where.eq("Name_", driverName);
        });
        // 存在多条，抛异常
        DataValidateException.stopRun(String.format(Lang.as("司机 %s 存在多条员工信息，请核查!"), driverName), pHrEntityOne.size() > 1);
        //    存在一条，且部门为空，抛异常（提示：“司机XXX对应的员工部门为空，请维护后再生成报销单!”），存在一条，且部门有值，直接返回成功
        if (!pHrEntityOne.isEmpty()) {
            // A single existing staff row needs a dept. When it has one, that row is returned
            // without setting the driver's hr_code_.
            DataValidateException.stopRun(String.format(Lang.as("司机 %s 对应的员工部门为空，请维护后再生成报销单!"), driverName), Utils.isEmpty(pHrEntityOne.get(0).getDeptCode_()));
            // Two or more staff rows with this name and phone were refused just above with a
            // DataValidateException.
            return pHrEntityOne.dataSet().setOk();
        }

        //    不存在，使用司机的信息，生成员工信息到员工表中
        try (Transaction tx = new Transaction(handle)) {
            // Seed 0 gives the next code after the highest stored one, since only one row is
            // inserted.
            String positionCode = getHrPositionCode(handle);
            int seed = 0;
            AtomicInteger it = new AtomicInteger(seed);

            // The new staff row takes the driver's name, phone, dept, card number, address and
            // create time, with a labour-dispatch contract and working status.
            pHrEntityOne.insert(entity -> {
                entity.setCorpNo_(handle.getCorpNo());
                entity.setMobile_(driverPhoneNum);
                entity.setName_(driverName);
                entity.setDeptCode_(driverInfo.getDept_code_());
                entity.setPosition_(positionCode);
                entity.setCode_(getWorkerCode(handle, it.getAndAdd(1)));
                entity.setIDNumber_(driverInfo.getIdentity_card_());
                entity.setIDAddress_(driverInfo.getIdentity_address_());
                entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                entity.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                entity.setEntryDate_(driverInfo.getCreate_time_());
                entity.setSeniorManage_(false);
                entity.setRemark_(Lang.as("数据来源：员工类型的司机，同步过来的"));
            });
            // 4、成功后，建立司机与员工的关联，返回成功
            driverInfoEntityOne.update(item -> item.setHr_code_(pHrEntityOne.get(0).getCode_()));
            // The driver is linked to the code of the row just inserted, and the history entry and
            // commit follow in the same transaction.
            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format(Lang.as("%s 操作了 将员工类型司机同步至员工管理 功能 "), handle.getSession().getUserName()));
            tx.commit();
        }

        // Returns the staff set, which after the insert holds the new row.
        return pHrEntityOne.dataSet().setOk();
    }

    @Description(value = "根据手机号和司机姓名同步司机到员工表中")
    @DataValidates({
            @DataValidate(value = "driver_name_", name = "司机姓名", message = "%s不能为空"),
            @DataValidate(value = "driver_phone_", name = "司机手机号", message = "%s不能为空")
    })
    public DataSet syncDriverToHrByNamePhone(IHandle handle, DataRow headIn) throws WorkingException, DataQueryException {
        // Links the driver with this name and phone to a staff record, creating the staff row when
        // none exists. A missing driver throws a DataQueryException.
        String driverName = headIn.getString("driver_name_");
        String driverPhone = headIn.getString("driver_phone_");
        DataSet resultDS = new DataSet();

        // 查询员工列表中，是否有和司机信息相匹配的人员信息
        EntityOne<PhrEntity> pHrEntityOne = EntityOne.open(handle, PhrEntity.class, where1 -> {
            // The staff and driver lookups both use exact name and phone. The driver lookup throws
            // when nothing is found.
            where1.eq("Name_", driverName);
            where1.eq("Mobile_", driverPhone);
        });

        EntityOne<DriverInfoEntity> driverInfoEntity = EntityOne.open(handle, DriverInfoEntity.class, where1 -> {
            where1.eq("phone_num_", driverPhone);
            where1.eq("name_", driverName);
        }).isEmptyThrow(() -> new DataQueryException(Lang.as("查询不到司机信息")));

        DriverInfoEntity driverInfo = driverInfoEntity.get();

        // An existing staff row is returned as a code pair without updating the driver's hr_code_.
        if (pHrEntityOne.isPresent()) {
            return resultDS.append().setValue("driver_user_code_", driverInfo.getDriver_user_code_())
                    .setValue("hr_code_", pHrEntityOne.get().getCode_()).setOk();
        }
        DriverTypeEnum driverTypeEnum = driverInfo.getType_();
        // 未找到，根据司机表的司机类型确定在职状态
        PhrEntity.WorkStatusEnum workStatus;
        Datetime quitDate = null;
        // Employee-type drivers become working staff. Any other type is recorded as having left,
        // and its quit date is worked out below.
        if (driverTypeEnum == DriverTypeEnum.员工) {
            workStatus = PhrEntity.WorkStatusEnum.在职;
        } else {
            workStatus = PhrEntity.WorkStatusEnum.离职;
            // The quit date is the latest end_time_ among this driver's employee-type periods in
            // the type-change records. With no such record, the driver's update_time_ is used.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select end_time_");
            query.add("from %s", "p_driver_type_change_record");
            SqlWhere where = query.addWhere();
            where.eq("corp_no_", handle.getCorpNo())
                    .eq("type_", DriverTypeEnum.员工.ordinal())
                    .eq("driver_user_code_", driverInfo.getDriver_user_code_())
                    .isNull("end_time_", false)
                    .build();
            query.add("order by end_time_ desc");
            query.setMaximum(1);
            query.openReadonly();
            if (!query.eof()) {
                quitDate = query.getDatetime("end_time_");
            } else {
                quitDate = driverInfo.getUpdate_time_();
            }
        }

        // An effectively final copy, so the insert lambda can read the quit date.
        Datetime quitDateTemp = quitDate;
        try (Transaction tx = new Transaction(handle)) {
            String positionCode = getHrPositionCode(handle);
            int seed = 0;
            AtomicInteger it = new AtomicInteger(seed);

            // pHrEntityOne was found empty above, so this always inserts. The row's code is then
            // read back to link the driver.
            pHrEntityOne.orElseInsert(entity -> {
                entity.setCorpNo_(handle.getCorpNo());
                entity.setMobile_(driverPhone);
                entity.setName_(driverName);
                entity.setDeptCode_(driverInfo.getDept_code_());
                entity.setPosition_(positionCode);
                entity.setCode_(getWorkerCode(handle, it.getAndAdd(1)));
                entity.setIDNumber_(driverInfo.getIdentity_card_());
                entity.setIDAddress_(driverInfo.getIdentity_address_());
                entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                entity.setWorkStatus_(workStatus.ordinal());
                entity.setEntryDate_(driverInfo.getCreate_time_());
                // A quit date is set only for non-employee drivers, matching the left status
                // chosen above.
                if (driverTypeEnum != DriverTypeEnum.员工) {
                    entity.setQuitDate_(quitDateTemp);
                }
                entity.setSeniorManage_(false);
                entity.setRemark_(Lang.as("数据来源：员工类型的司机，同步过来的"));
            });

            // The driver's hr_code_ is set inside the same transaction as the insert and the
            // history entry.
            driverInfoEntity.update(item -> item.setHr_code_(pHrEntityOne.get().getCode_()));

            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format(Lang.as("%s 操作了 将司机同步至员工管理 功能 "), handle.getSession().getUserName()));
            tx.commit();
        }

        return resultDS.append().setValue("driver_user_code_", driverInfo.getDriver_user_code_())
                .setValue("hr_code_", pHrEntityOne.get().getCode_()).setOk();
    }


    /**
     * @param handle 句柄
     * @param seed   序号偏移量
     * @return 工号
     */
    private String getWorkerCode(IHandle handle, int seed) {
        // The prefix is "P" plus Utils.copy(year, 3, 2). Codes with this prefix are searched to
        // continue the sequence.
        String flag = "P" + Utils.copy(new FastDate().format("yyyy"), 3, 2);
        // The entity's base where clause is built first. The prefix like and the descending order
        // are then added as raw text.
        SqlText sql = SqlWhere.create(handle, PhrEntity.class).build();
        sql.add("and Code_ like '%s%%'", flag);
        sql.add("order by Code_ desc");
        // Only the top code in descending string order is read.
        sql.setMaximum(1);
        // 打开单据
        EntityOne<PhrEntity> cdsTmp = EntityOne.open(handle, PhrEntity.class, sql);
        int i = 1;
        if (cdsTmp.isPresent()) {
            PhrEntity entity = cdsTmp.get();
            String workerCode = entity.getCode_();
            // The part after the prefix is parsed as the last sequence number. A suffix that is
            // not an integer makes parseInt throw.
            workerCode = workerCode.substring(flag.length());
            i = Integer.parseInt(workerCode) + 1;
        }
        // seed lets callers reserve several consecutive numbers in one pass. For example, a last
        // suffix of 41 with seed 2 gives 44.
        int it = seed + i;
        String temp = "";
        // Pads the number to four digits, for example 7 → "0007" and 123 → "0123". Numbers from
        // 1000 up get no padding.
        if (it < 10) {
            temp = "000";
        } else if (it < 100) {
            temp = "00";
        } else if (it < 1000) {
            temp = "0";
        }

        String str = temp + Utils.intToStr(it);
        return flag + str;
    }

    /**
     * Returns the code of the staff position named by the localized "driver" label, creating it
     * through the HR position services when missing.
     */
    public String getHrPositionCode(IHandle handle) {
        EntityOne<PhrPositionEntity> positionEntity = EntityOne.open(handle, PhrPositionEntity.class, where -> {
            where.eq("Name_", Lang.as("司机"));
        });
        if (positionEntity.isEmpty()) {
            // The new code comes from the position service. The result of the append call is not
            // checked before the code is returned.
            String code = HrServices.SvrPhrPosition.getCode.callLocal(handle).dataOut().getString("Code_");
            HrServices.SvrPhrPosition.append.callLocal(handle, DataRow.of("Code_", code, "Name_", Lang.as("司机"), "Remark_", Lang.as("同步员工类型的司机到员工表时，不存在'司机'类型，自动生成。")));
            return code;
        }
        return positionEntity.get().getCode_();
    }

    @Override
    @Description(value = "指定车队长司机开窗")
    public DataSet searchCaptainDriverWindow(IHandle handle, DataRow headIn) {
        // Driver picker for a captain. It may target another account through corp_no_, uses full
        // wildcard name and phone matches, and has a 100-row cap unless maxRecord is numeric.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        if (headIn.hasValue("corp_no_")) {
            where.eq("corp_no_", headIn.getString("corp_no_"));
        } else {
            where.eq("corp_no_", handle.getCorpNo());
        }
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("maxRecord") && Utils.isNumeric(headIn.getString("maxRecord")))
            query.setMaximum(headIn.getInt("maxRecord"));
        else
            query.setMaximum(100);
        // Grouped by driver_no_, so each driver number appears once.
        query.add("group by driver_no_");
        query.open();
        return query.setState(1);
    }

    @Override
    @Description(value = "修改司机手机号")
    @DataValidates({
            @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空"),
            @DataValidate(value = "old_phone_num_", name = "旧司机号码", message = "%s 不能为空"),
            @DataValidate(value = "new_phone_num_", name = "新司机号码", message = "%s 不能为空")
    })
    public boolean updateDriverPhone(IHandle handle, DataRow headIn) throws WorkingException {
        // Changes the phone on every driver row with this user code, across all accounts, and on
        // every staff row holding the old phone, in one transaction. The first clash throws and
        // nothing is committed.
        String driverUserCode = headIn.getString("driver_user_code_");
        String newPhoneNum = headIn.getString("new_phone_num_");
        String oldPhoneNum = headIn.getString("old_phone_num_");

        try (Transaction tx = new Transaction(handle)) {
            // 查询所有该司机代码的司机
            SqlText sqlText = new SqlText(SqlServerType.Mysql);
            // No corp filter here, so driver rows of every account that share this user code are
            // updated.
            sqlText.add("select * from %s", "p_driver_info");
            sqlText.addWhere()
                    .eq("driver_user_code_", driverUserCode)
                    .build();
            EntityMany<DriverInfoEntity> drivers = EntityMany.open(handle, DriverInfoEntity.class, sqlText);
            // 遍历这些司机，检查新手机号是否被其他司机占用，如果占用了则抛出异常
            for (DriverInfoEntity item : drivers) {
                // The driver's current phone is captured for the log before it is overwritten.
                String phoneNum = item.getPhone_num_();
                // 查询同公司中已使用新手机号的司机
                SqlText checkNewPhone = new SqlText(SqlServerType.Mysql)
                        .add("select * from %s", "p_driver_info")
                        .addWhere()
                        .eq("corp_no_", item.getCorp_no_())
                        .eq("phone_num_", newPhoneNum)
                        .build();
                // Any driver in the same account already using the new number refuses the change.
                // This includes the driver itself, so sending an unchanged number throws.
                EntityOne<DriverInfoEntity> checkNewPhoneDriver = EntityOne.open(handle, DriverInfoEntity.class, checkNewPhone);
                if (checkNewPhoneDriver.isPresent()) {
                    throw new WorkingException(String.format(Lang.as("新的手机号 %s 已被司机 %s 占用，司机记录中手机号更新失败"), newPhoneNum, checkNewPhoneDriver.get().getName_()));
                }

                // 记录修改日志
                String msg = String.format(Lang.as("%s %s 把公司 %s 的司机%s %s ,手机号 %s 修改成 %s "), handle.getSession().getUserName(), handle.getUserCode(),
                        item.getCorp_no_(),
                        item.getName_(),
                        item.getDriver_user_code_(),
                        phoneNum,
                        newPhoneNum);
                // Each change is logged with the Forever history level under the fixed account
                // "000000" before the row is posted.
                HistoryLevel.Forever.append(handle, "000000", HistoryType.司机管理, msg);
                item.setPhone_num_(newPhoneNum);
                drivers.post(item);
            }

            // 查询所有员工类中的手机号，更改为新手机号
            // 不检查是否重复，目前一个手机号可能有多个人使用
            SqlText queryAllMobile = new SqlText(SqlServerType.Mysql)
                    .add("select * from %s", "p_hr")
                    .addWhere()
                    .eq("Mobile_", oldPhoneNum)
                    .build();
            // Staff rows are matched on the old phone number alone, without an account or name
            // filter.
            EntityMany<PhrEntity> hr = EntityMany.open(handle, PhrEntity.class, queryAllMobile);
            // Every matching staff row is updated and logged. Duplicates are allowed on purpose,
            // as noted above.
            if (hr.isPresent())
                hr.updateAll(item -> {
                    item.setMobile_(newPhoneNum);
                    String msg = String.format(Lang.as("%s %s 把公司 %s 的员工%s %s ,手机号 %s 修改成 %s "), handle.getSession().getUserName(), handle.getUserCode(),
                            item.getCorpNo_(),
                            item.getName_(),
                            item.getCode_(),
                            oldPhoneNum,
                            newPhoneNum);
                    HistoryLevel.Forever.append(handle, "000000", HistoryType.司机管理, msg);
                });
            tx.commit();
        }
        // Returns true only after the commit. A clash reaches the caller as a WorkingException.
        return true;
    }

    @Override
    @Description(value = "检验司机是否认证身份证")
    @DataValidate(value = "driver_no_", message = "司机编号不能为空")
    public DataSet checkIdCard(IHandle handle, DataRow headIn) throws DataQueryException {
        DataSet dataOut = new DataSet();
        // A driver number that is not found throws a DataQueryException instead of returning
        // false.
        DriverInfoEntity driverInfo = EntityOne.open(handle, DriverInfoEntity.class, headIn.getString("driver_no_")).
                getElseThrow(() -> new DataQueryException(Lang.as("司机信息不存在")));
        // 没有身份证号，返回false
        if (Utils.isEmpty(driverInfo.getIdentity_card_())) {
            return dataOut.append().setValue("check_status_", false).setOk();
        }

        // 没有身份证上的姓名，返回false
        if (Utils.isEmpty(driverInfo.getName_())) {
            return dataOut.append().setValue("check_status_", false).setOk();
        }

        // check_status_ is true only when both the card number and the name are present; their
        // values are not checked.
        return dataOut.append().setValue("check_status_", true).setOk();
    }

    @Override
    @Description("获取当前帐套下司机列表信息")
    public DataSet searchDriverNoAuthInfoNew(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // maxRecord falls back to 500 when it is missing or not numeric after trimming, rather
        // than throwing.
        int maxRecord = headIn.hasValue("maxRecord") && Utils.isNumeric(headIn.getString("maxRecord").trim())
                ? headIn.getInt("maxRecord")
                : 500;
        // When type_ is given without status_, stopped drivers are excluded through not_status_,
        // which is written into the caller's headIn.
        if (!headIn.hasValue("status_")) {
            if (headIn.hasValue("type_")) {
                headIn.setValue("not_status_", DriverStatus.已停用);
            }
        }
        // The base search runs without this cap. Rows past maxRecord are removed in the loop
        // below.
        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, headIn).elseThrow();

        // 单据加载，获取部门名称，默认车队
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Maps driver number to the bound car number of current bindings. When a driver has
        // several, the first one returned wins.
        Map<String, String> driverCarBindMap = FplServices.SvrDriverCarBindingBase.search
                .callLocal(handle, DataRow.of("current_binding_", true)).elseThrow().records().stream()
                .collect(Collectors.toMap(item -> item.getString("driver_no_"), item -> item.getString("car_no_"), (k1, k2) -> k1));
        // All car registrations and all captains are loaded once and looked up per row with
        // locate.
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle).elseThrow();
        DataSet capInfoSet = FplServices.SvrCarCaptain.search.callLocal(handle).elseThrow();
        // Bound captain links are sorted by update_time_ descending before the first-wins merge,
        // so each driver keeps its most recently updated captain.
        Map<String, String> captainDriverBind = EntityQuery
                .findDataSet(handle, CaptainDriverBindingEntity.class,
                        where -> where
                                .eq("corp_no_", handle.getCorpNo())
                                .eq("binding_status_", BindingStatus.已绑定))
                .setSort("update_time_ desc").records().stream()
                .collect(Collectors.toMap(item -> item.getString("driver_user_code_"), item -> item.getString("captain_user_code_"), (k1, k2) -> k1));
        int count = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            // count includes every row fetched, so the first maxRecord rows stay and the rest are
            // deleted.
            if (++count > maxRecord) {
                dataOut.delete();
                continue;
            }

            Optional<DeptEntity> dept = deptBatch.get(dataOut.getString("dept_code_"));
            // When no dept is found, the raw dept code is shown as the name instead of a default
            // label.
            String deptName = dept.isEmpty() ? dataOut.getString("dept_code_") : dept.get().getName_();
            dataOut.setValue("dept_name_", deptName);

            // 转换枚举值为中文
            dataOut.setValue("driver_status_name_", dataOut.getEnum("driver_status_", DriverStatus.class).name());
            // Status and work-status ordinals are turned into enum names for display.
            dataOut.setValue("work_status_name_", dataOut.getEnum("work_status_", DriverInfoEntity.WorkStatus.class).name());

            // 司机绑定车辆信息
            if (driverCarBindMap.containsKey(dataOut.getString("driver_no_"))) {
                // The car columns are filled only when the bound car number exists among the
                // loaded registrations.
                if (carSet.locate("car_no_", driverCarBindMap.get(dataOut.getString("driver_no_")))) {
                    dataOut.setValue("car_num_", carSet.getString("car_num_"));
                    dataOut.setValue("car_no_", carSet.getString("car_no_"));
                    dataOut.setValue("driver_current_binding_", carSet.getString("current_binding_"));
                }
            }

            // 司机绑定的车队长
            if (captainDriverBind.containsKey(dataOut.getString("driver_user_code_"))) {
                String capUserCode = captainDriverBind.get(dataOut.getString("driver_user_code_"));
                if (capInfoSet.locate("captain_user_code_", capUserCode)) {
                    // String.join with a single value returns that value, so each column holds the
                    // one captain found.
                    dataOut.setValue("captain_name_", String.join(",", capInfoSet.getString("captain_name_")));
                    dataOut.setValue("captain_user_code_", String.join(",", capInfoSet.getString("captain_user_code_")));
                    // 将已绑定车队长的司机的状态设置为已绑定
                    dataOut.setValue("binding_status_", BindingStatus.已绑定);
                }
            }

            // 附件信息过期验证信息
            LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(dataOut.current());
            LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(dataOut.current());
            LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(dataOut.current());
            // The highest ordinal of the three checks is stored in max only when that ordinal is
            // not 尚未过期.
            int max = Math.max(Math.max(checkIDCard.ordinal(), checkDriverLicense.ordinal()), checkQualificationLicense.ordinal());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != LicenseExpirationCheckUtils.ExpirationEnum.values()[max])
                dataOut.setValue("max", max);
            // 组装到期的附件信息
            String message = "";
            // The ID-card line has no leading newline but the other two do, so a message without
            // an ID-card problem starts with a newline.
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkIDCard)
                message = String.format(Lang.as("身份证%s"), checkIDCard.name());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkDriverLicense)
                message += String.format(Lang.as("\n驾驶证%s"), checkDriverLicense.name());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkQualificationLicense)
                message += String.format(Lang.as("\n从业证%s"), checkQualificationLicense.name());
            dataOut.setValue("message", message);
        }
        // Sorted newest first after trimming, so which rows were kept depends on the order the
        // base search returned.
        dataOut.setSort("post_time_ desc");
        return dataOut.setOk();
    }

    @Override
    @Description("获取司机详情(包括车队长以及车队信息)")
    public DataSet searchDriverDetails(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Only the current row is enriched, with the bound captain name and the dept name.
        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, headIn).elseThrow();
        if (!dataOut.eof()) {
            DataRow row = dataOut.current();
            // 车队长
            DataSet bindSet = FplServices.SvrCaptainDriver.searchCaptainBindDriver.callLocal(handle, DataRow.of("driver_user_code_", dataOut.getString("driver_user_code_"))).dataOut();
            if (!bindSet.eof()) {
                dataOut.setValue("payee_no__name", bindSet.getString("captain_name_"));
            }
            if (row.hasValue("dept_code_")) {
                // The dept name is looked up only when the driver has a dept_code_. A dept that is
                // not found leaves dept_code__name unset.
                DataSet dept = FplServices.SvrDept.download.callLocal(handle, DataRow.of("Code_", row.getString("dept_code_"))).dataOut();
                if (!dept.eof()) {
                    dataOut.setValue("dept_code__name", dept.getString("Name_"));
                }
            }
        }

        return dataOut.setOk();
    }

    @Override
    @DataValidate(value = "driver_no_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号修改司机证件信息(新)")
    public DataSet saveDrivercertificateNew(IHandle handle, DataRow headIn)
            throws WorkingException, ServiceExecuteException, DataValidateException, DataQueryException {
        // Checks the submitted certificate values against the stored driver. A mismatch returns an
        // error DataSet with message and a row naming the field, which lets the client highlight
        // it. This method then saves attachment changes for ten certificate types and calls the
        // plugin; it writes no driver columns itself.
        DataSet dataOut = new DataSet();
        // 身份证识别但没有提交身份证号时直接返回
        if (!headIn.hasValue("identity_card_") && headIn.getBoolean("is_idcard_")) {
            // An ID-card scan without a card number is treated as nothing to save, as in
            // saveDrivercertificate.
            return dataOut.setOk();
        }
        String driverNo = headIn.getString("driver_no_");
        // The driver is read through the base search service. A failed call throws, and an empty
        // result throws a DataQueryException.
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_no_", driverNo)).elseThrow();
        // 判断司机信息是否存在
        if (driverSet.eof()) {
            throw new DataQueryException(Lang.as("司机信息不存在"));
        }
        DataRow driverRow = driverSet.current();
        // 判断身份证与姓名
        if (headIn.hasValue("name_")) {
            // 去除姓名前后的空格
            headIn.setValue("name_", headIn.getString("name_").trim());
            // 司机信息的姓名填入的司机姓名不一致是否提示
            if (!headIn.getString("name_").equals(driverRow.getString("name_"))) {
                // The trimmed input name must equal the stored name, otherwise the error names the
                // field name_.
                dataOut.setMessage(String.format(
                        Lang.as("OCR识别身份证姓名 %s 与原司机姓名 %s 不一致，请核对司机姓名并修改"),
                        headIn.getString("name_"), driverRow.getString("name_")));
                dataOut.append().setValue("field_name_", "name_");
                return dataOut.setError();
            }
        }
        // is_idcard_ defaults to true when it is absent.
        boolean isIdcard = headIn.hasValue("is_idcard_") ? headIn.getBoolean("is_idcard_") : true;
        if (driverRow.hasValue("identity_card_") && !isIdcard && headIn.hasValue("name_")
                && !headIn.getString("name_").equals(driverRow.getString("name_"))) {
            return dataOut.setOk();
        }
        // 判驾驶证号是否不同，
        if (headIn.hasValue("patente_no_") && driverRow.hasValue("identity_card_")) {
            // The licence number is compared with the stored card number only when one is on
            // record, and only the input is trimmed.
            String patenteNo = headIn.getString("patente_no_").trim();
            if (!patenteNo.equals(driverRow.getString("identity_card_"))) {
                dataOut.setMessage(
                        String.format(Lang.as("保存的驾驶证号 %s 与原司机身份证号 %s 不一致，请核驾驶证号并修改"), patenteNo, driverRow.getString("identity_card_")));
                dataOut.append().setValue("field_name_", "patente_no_");
                return dataOut.setError();
            }
        }
        // 判断驾驶证姓名是否不同
        if (headIn.hasValue("patente_name_") && driverRow.hasValue("name_")) {
            // The licence name must equal the stored name whenever both are present.
            String patenteName = headIn.getString("patente_name_").trim();
            if (!patenteName.equals(driverRow.getString("name_"))) {
                dataOut.setMessage(String.format(Lang.as("保存的驾驶证姓名 %s 与原司机身份证姓名 %s 不一致，请核对司机姓名并修改"),
                        patenteName, driverRow.getString("name_")));
                dataOut.append().setValue("field_name_", "patente_name_");
                return dataOut.setError();
            }
        }
        // 判断从业证号是否不同司机信息中的身份证号码
        if (headIn.hasValue("business_qualification_no_") && driverRow.hasValue("identity_card_")) {
            // The qualification number must equal the stored card number, checked only when a card
            // number is on record.
            String businessQualificationNo = headIn.getString("business_qualification_no_").trim();
            if (!businessQualificationNo.equals(driverRow.getString("identity_card_"))) {
                dataOut.setMessage(String.format(Lang.as("保存的从业证号 %s 与原司机身份证号 %s 不一致，请核对从业证号并修改"),
                        businessQualificationNo, driverRow.getString("identity_card_")));
                dataOut.append().setValue("field_name_", "business_qualification_no_");
                return dataOut.setError();
            }
        }

        // 保存身份证附件
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.身份证.ordinal());
        // 保存身份证副页面
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.身份证反面.ordinal());
        // 保存驾驶证
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.驾驶证.ordinal());
        // 保存驾驶证副页面
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.驾驶证副页面.ordinal());
        // 保存从业资格证
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.从业资格证.ordinal());
        // 保存招投标文件
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.招投标文件.ordinal());
        // 保存银行卡
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.银行卡.ordinal());
        // 保存指定收款人身份证
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人身份证.ordinal());
        // 保存指定收款人身份证反面
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人身份证反面.ordinal());
        // 保存指定收款人银行卡
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人银行卡.ordinal());

        // 获取插件
        Optional<Plugin_SvrDriverInfo> plugin = PluginFactory.getPlugin(this, Plugin_SvrDriverInfo.class);
        // The plugin gets the submitted headIn and the stored driver row as it was before this
        // call.
        if (plugin.isPresent()) {
            plugin.get().SvrDriverInfo_saveDrivercertificateNew(handle, headIn, driverRow);
        }

        return dataOut.setOk();
    }

    /**
     * 作用：保存司机证件附件
     *
     * @param handle
     * @param headIn
     * @param drvierNo 司机编号
     * @param objType  保存附件类型
     * @throws DataValidateException
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String drvierNo, int objType) throws DataValidateException {
        // Applies one certificate type's attachment changes. It first deletes the attachments
        // listed in uid_<type>, then registers the files named in object_id_<type>, and finally
        // sets a replacement attachment when no live one is left. For type 2, for example, the
        // fields read are "uid_2" and "object_id_2".
        DataSet dataIn = new DataSet();
        DataRow fileRow = new DataRow();
        Document doc = null;
        MongoCollection<Document> collection = null;
        // Every row registered below starts as a copy of this driver-level template.
        fileRow.setValue("obj_code_", drvierNo);
        fileRow.setValue("type_", PAccessorysEntity.Type.司机);
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);
        // 先删除传入uid对应的附件
        if (headIn.hasValue(uidField)) {
            // Each comma-separated UID is deleted in turn. The first failure throws, so later UIDs
            // and the uploads are not processed.
            for (String uid : headIn.getString(uidField).split(",")) {
                ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle,
                        DataRow.of("UID_", uid, "obj_code_", drvierNo));
                if (deleteSvr.isFail()) {
                    throw new DataValidateException(deleteSvr.message());
                }
            }
        }
        // 从MongoDB读取已上传的附件信息
        if (headIn.hasValue(objectIdField)) {
            // Each object id is looked up in the enclosure collection of the current account. Ids
            // with no document are skipped.
            for (String id : headIn.getString(objectIdField).split(",")) {
                doc = new Document();
                doc.append("corp_no_", handle.getCorpNo()).append("object_id_", id);
                collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
                // doc and collection keep the values from the last id, and the final_ update below
                // depends on them being set.
                Document find = collection.find(doc).first();
                if (find != null) {
                    dataIn.append().copyRecord(fileRow);
                    dataIn.setValue("obj_type_", objType);
                    dataIn.setValue("objType_", objType);
                    dataIn.setValue("file_key_", find.getString("file_stream_"));
                    dataIn.setValue("path_", find.getString("path_"));
                    dataIn.setValue("name_", find.getString("name_"));
                    dataIn.setValue("suffix_", find.getString("suffix_"));
                    dataIn.setValue("site_", find.getLong("site_"));
                    dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
                }
            }
        }

        // 保存到p_accessory表中
        if (!dataIn.eof()) {
            // All found files are saved in one call. A failure throws before any Mongo document is
            // marked final.
            ServiceSign svr3 = FplServices.SvrEnclosure.appendAccessorysAndReplacement.callLocal(handle, dataIn);
            if (svr3.isFail()) {
                throw new DataValidateException(svr3.message());
            }
            // Every listed object id is marked final_, including ids that had no document above.
            if (collection != null && doc != null) {
                collection.updateMany(Filters.and(Filters.eq("corp_no_", handle.getCorpNo()),
                        Filters.in("object_id_", Arrays.asList(headIn.getString(objectIdField).split(",")))),
                        Updates.set("final_", true));
            }
        }

        // 获取该司机该类证件的所有附件，如果没有未删除状态的附件，则修改替换附件
        DataSet dataOut = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(handle, DataRow.of("obj_code_", drvierNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", objType)).dataOut();
        // All attachments of this type, deleted ones included, are checked for a row that is not
        // deleted.
        if (!dataOut.eof()) {
            boolean update = false;
            // The scan stops at the first live row. If none is found, update stays false.
            while (dataOut.fetch() && !update) {
                if (dataOut.getInt("status_") == (PAccessorysEntity.Status.未删除.ordinal())) {
                    update = true;
                }
            }
            // With no live attachment left, the replacement is set from the path_ of the row the
            // dataset is on after the scan.
            if (!update) {
                FplServices.SvrEnclosure.modifyReplacement.callLocal(handle, DataRow.of("obj_code_", drvierNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", objType, "path_", dataOut.getString("path_")));
            }
        }
    }

    @Override
    @DataValidate(value = "driver_code_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号变更司机状态")
    public boolean updateDriverStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        String driverCode = headIn.getString("driver_code_");
        // driver_status_ is a separate column from the certification status_, and only it changes.
        int driverStatus = headIn.getInt("driver_status_");
        // 打开司机
        EntityOne<DriverInfoEntity> driverOne = EntityOne.open(handle, DriverInfoEntity.class, driverCode);
        if (driverOne.isEmpty())
            throw new DataValidateException(String.format(Lang.as("司机：%s 不存在，无法变更状态！"), driverCode));
        // A missing driver throws before this point. Otherwise the value is written as given, with
        // no range check.
        driverOne.update(item -> item.setDriver_status_(driverStatus));
        return true;
    }

    @Description("将司机之家的资料信息同步给当前传入帐套")
    public DataSet driverCopyCorporation(IHandle handle, DataSet dataIn) {
        // Copies a driver's profile from the remote platform into the current account. Fields tied
        // to the source account are cleared, then a local row is added or changed by phone and the
        // plugin is told which happened.
        DataRow headIn = dataIn.head();
        // Without a user code or a phone there is nothing to look up, so this is a silent success.
        if (!headIn.hasValue("driver_user_code_") && !headIn.hasValue("phone_num_")) {
            return new DataSet().setOk();
        }
        DataRow row = new DataRow();
        if (headIn.hasValue("driver_user_code_")) {
            row.setValue("driver_user_code_", headIn.getString("driver_user_code_").trim());
        }
        if (headIn.hasValue("phone_num_")) {
            row.setValue("phone_num_", headIn.getString("phone_num_").trim());
        }
        // 从司机之家查询司机信息
        DataSet query = DplServer.target(ApiTruckDriverInfoSearch.class).execute(handle, row.toDataSet());
        // A failed remote search returns a message. An empty result is a silent success.
        if (query.isFail()) {
            return new DataSet().setMessage(String.format(Lang.as("查询司机信息失败 %s"), query.message()));
        }
        if (query.eof()) {
            return new DataSet().setOk();
        }
        // The platform dept code is kept before it is cleared, so the append branch can map it to
        // a local fleet.
        String homeDeptCode = query.getString("dept_code_");
        // 清除与原帐套相关的字段
        query.setValue("UID_", "");
        // Account, audit and auth fields are blanked or set to null so the copy looks like a fresh
        // record in this account.
        query.setValue("corp_no_", "");
        query.setValue("auth_method_", null);
        query.setValue("work_status_", null);
        query.setValue("type_", null);
        query.setValue("dept_code_", "");
        query.setValue("edition_", "");
        query.setValue("version_", "");
        query.setValue("source_", "");
        query.setValue("payee_no_", "");
        query.setValue("remark_", "");
        query.setValue("create_user_", "");
        query.setValue("create_time_", "");
        query.setValue("update_user_", "");
        query.setValue("update_time_", "");
        query.setValue("auth_time_", "");
        query.setValue("auth_account_", "");
        query.setValue("auth_type_", null);
        query.setValue("demand_type_", null);
        query.setValue("driver_status_", null);
        // Every copy starts uncertified, even for an existing local driver that is changed.
        query.setValue("status_", DriverStatus.未认证);

        // 当前帐套中按手机号查找司机，不存在则新增，存在则修改
        ServiceSign searchSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle,
                DataRow.of("phone_num_", query.getString("phone_num_")));
        // The local driver is found by phone only. A failed search returns its message before any
        // write.
        if (searchSvr.isFail()) {
            return new DataSet().setMessage(searchSvr.message());
        }
        DataSet driverSet = searchSvr.dataOut();
        boolean isAppend = driverSet.eof();
        // For a new local driver, SyncUtils maps the platform dept to a local fleet code. The
        // append then throws through elseThrow rather than returning a message.
        if (driverSet.eof()) {
            String fleetCode;
            try {
                fleetCode = SyncUtils.getFleetCode(handle, homeDeptCode, "220701");
            } catch (ServiceExecuteException e) {
                return new DataSet().setMessage(e.getMessage());
            }
            query.setValue("dept_code_", fleetCode);
            driverSet = SpringBean.get(ApiDriverAppend.class).append(handle, query.current()).elseThrow();
        } else {
            // An existing driver is changed with the blanked fields, so its UID_, corp and audit
            // values in this DataSet are empty.
            ServiceSign modifyService = FplServices.SvrDriverInfoBase.modify.callLocal(handle, query);
            if (modifyService.isFail()) {
                return new DataSet().setMessage(modifyService.message());
            }
        }

        // 获取插件
        Optional<Plugin_SvrDriverInfo> plugin = PluginFactory.getPlugin(this, Plugin_SvrDriverInfo.class);
        // A DataValidateException from the plugin becomes a message, after the local write has
        // already happened.
        if (plugin.isPresent()) {
            try {
                plugin.get().SvrDriverInfo_driverCopyCorporation(handle, query, isAppend);
            } catch (DataValidateException e) {
                return new DataSet().setMessage(e.getMessage());
            }
        }
        return driverSet.setOk();
    }

    @Description("校验司机在司机之家和当前帐套是否存在资料信息")
    @DataValidates({@DataValidate(value = "phone_num_", name = "手机号", message = "%s 不允许为空"),
            @DataValidate(value = "name_", name = "姓名", message = "%s 不允许为空")})
    public DataSet checkDriverDataExistence(IHandle handle, DataRow headIn) throws DataQueryException {
        // 1. 在当前公司内检索手机号和司机姓名
        MysqlQuery query = new MysqlQuery(handle);
        // Exact, trimmed name and phone in the current account, followed by the remote matches
        // appended to the same set.
        query.add("select * from %s", "p_driver_info");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("name_", headIn.getString("name_").trim())
                .eq("phone_num_", headIn.getString("phone_num_").trim()).build();
        query.openReadonly();

        // 2. 在司机之家中搜索，返回的信息追加到query中
        DataSet dataIn = DataRow.of("name_", headIn.getString("name_").trim(), "phone_num_",
                headIn.getString("phone_num_").trim()).toDataSet();
        // 根据名字和手机号查询司机
        DataSet dataOut = DplServer.target(ApiTruckDriverInfoSearch.class)
                .execute(handle, dataIn);
        // A failed remote search throws a DataQueryException whose text carries the remote
        // message.
        if (dataOut.isFail()) {
            throw new DataQueryException(Lang.as("获取货之友司机数据失败：%s"), dataOut.message());
        }
        if (!dataOut.eof()) {
            query.appendDataSet(dataOut);
        }

        // 没有司机信息直接返回成功
        if (query.eof()) {
            // No match in either place is a success with an empty set.
            return query.setOk();
        }

        // 当前帐套的司机授权给当前用户
        while (query.fetch()) {
            // Only rows of the current account grant resource access to the current user, one
            // batch-save call per row. The call results are not checked.
            if (query.getString("corp_no_").equals(handle.getCorpNo())) {
                DataSet resourceSet = new DataSet();
                resourceSet.head().setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权).setValue("user_code_", handle.getUserCode());
                resourceSet.append().setValue("driver_no_", query.getString("driver_no_"));
                AdminServices.SvrDriverResourceAuth.batchSave.callLocal(handle, resourceSet);
            }
        }
        return query.setOk();
    }

    /**
     * 业务中心查询司机类型
     *
     * @param handle handle接口
     * @param headIn 司机用户代码
     * @return 各子公司中该司机的类型
     */
    @Description("业务中心查询司机类型")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不允许为空")
    public DataSet searchDriverType(IHandle handle, DataRow headIn) throws PassportCheckException, DataValidateException {
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(handle);
        // Only a group account may run this. Any other account gets a PassportCheckException.
        if (!companyGroupInfo.isGroupCorp()) {
            throw new PassportCheckException(String.format(Lang.as("当前帐套 %s 不是业务中心帐套，请前往业务中心执行该操作"), handle.getCorpNo()));
        }
        //获取当前公司代码下面所有的子公司信息
        Map<String, String> corpMap = ObvoroCommon.getSubCorpMap(handle);
        // An empty sub-company map throws a DataValidateException instead of returning an empty
        // list.
        if (Utils.isEmpty(corpMap)) {
            throw new DataValidateException(Lang.as("未查询到企业简称信息"));
        }

        MysqlQuery driverQuery = new MysqlQuery(handle);
        driverQuery.add("select corp_no_, name_, driver_user_code_, type_ from %s", "p_driver_info");
        // Lists this user code's driver rows in every sub-company, with the sub-company short name
        // added to each.
        driverQuery.addWhere().in("corp_no_", corpMap.keySet())
                .eq("driver_user_code_", headIn.getString("driver_user_code_"))
                .build();
        driverQuery.openReadonly();
        while (driverQuery.fetch()) {
            driverQuery.setValue("corp_name_", ourInfoList.getShortName(driverQuery.getString("corp_no_")));
        }
        return driverQuery.setOk();
    }

    @Description("修改子公司司机类型")
    public DataSet modifyDriverType(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // The header user code is written onto every detail row, so callers only supply corp_no_
        // and the new values per row.
        String driverUserCode = dataIn.head().getString("driver_user_code_");
        while (dataIn.fetch()) {
            dataIn.setValue("driver_user_code_", driverUserCode);
            String subCorpNo = dataIn.getString("corp_no_");

            DataSet dataSet = new DataSet();
            dataSet.append().current().copyValues(dataIn.current());
            // The current account is changed locally and any other account through a RemoteToken.
            // The first failure throws, and rows already changed stay changed.
            if (handle.getCorpNo().equals(subCorpNo)) {
                FplServices.SvrDriverInfoBase.modify.callLocal(handle, dataSet).elseThrow();
            } else {
                FplServices.SvrDriverInfoBase.modify.callRemote(new RemoteToken(handle, subCorpNo), dataSet).elseThrow();
            }
        }
        return dataIn.setOk();
    }

    /**
     * 根据公司代码分组查询该公司旗下司机数量和挂靠支持的司机数量
     *
     * @param handle
     * @param headIn
     * @return
     */
    @Description("司机汇总功能")
    public DataSet statisticsDriver(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // type_ 1 maps to driver_type_ 0, counted as attached drivers; every other type maps to 1,
        // counted as own drivers.
        query.add("select corp_no_,(case when type_ =1 then 0 else 1 end) as driver_type_, count(*) num from %s", "p_driver_info");
        // Stopped drivers are excluded, and only the seven listed account numbers are counted.
        query.addWhere()
                .neq("status_", DriverStatus.已停用)
                .in("corp_no_", List.of("222018", "222002", "222010", "222011", "222012", "222031", "222038"))
                .build();
        query.add("group by corp_no_,driver_type_");
        query.openReadonly();

        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // Pivots the grouped rows into one row per account. The second group for an account
            // fills the other count on the existing row.
            if (dataSet.locate("corp_no_", query.getString("corp_no_"))) {
                if (query.getInt("driver_type_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }
            } else {
                dataSet.append();
                dataSet.setValue("corp_no_", query.getString("corp_no_"));
                if (query.getInt("driver_type_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }

            }
        }

        dataSet.first();
        while (dataSet.fetch()) {
            String name = ourInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
            // sum_num_ adds the two counts read back from each account's row.
            dataSet.setValue("sum_num_", dataSet.getInt("attachment_num_") + dataSet.getInt("own_num_"));
        }
        return dataSet.setOk();
    }

    @Description("司机字段差异查询")
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 获取该公司下所有子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        // An account without sub-companies is refused before any query runs.
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        // set2 holds the group account plus its sub-companies, for the driver query. set alone is
        // used for sub-company attachments and for the comparison loop.
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        // Columns compared between the group row and each sub-company row with the same user code.
        String[] checkFields = {"phone_num_", "identity_card_", "identity_address_", "identity_issuing_authority_", "start_time_", "end_time_", "patente_name_",
                "license_type_", "license_address_", "license_first_time_", "license_start_time_", "license_end_time_", "archives_no_", "business_qualification_no_",
                "qualification_start_date_", "qualification_end_date_", "qualification_issuing_authority_", "status_", "driver_status_", "patente_no_", "type_",};
        String checkFieldsStr = String.join(",", checkFields);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,name_,driver_user_code_,driver_no_,");
        query.add(checkFieldsStr);
        query.add(" from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2).neq("status_", DriverStatus.已停用);
        if (!Utils.isEmpty(headIn.getString("name_"))) where.eq("name_", headIn.getString("name_"));
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) where.eq("phone_num_", headIn.getString("phone_num_"));
        where.build();
        query.openReadonly();
        // The group account's own drivers are the reference. Every sub-company row is compared
        // against one of them.
        List<DataRow> groupDrivers = query.records().stream().filter(item -> handle.getCorpNo().equals(item.getString("corp_no_"))).toList();
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        // Grouping by driver number and type leaves at most one row per attachment type, which is
        // enough for the presence checks below.
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;
        DataSet resultSet = new DataSet();
        // 1、先看集团存不存在司机
        for (DataRow groupDriverRow : groupDrivers) {
            String groupDriverNo = groupDriverRow.getString("driver_no_");
            // 开始比较
            // 比较所有附件信息
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Sets a true or false column, named after the attachment type, telling whether
                // this group driver has a live attachment of that type.
                groupDriverRow.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupDriverNo, item.ordinal()));
            }
            // The group row is appended first, and it is removed again at the end if no
            // sub-company differs.
            resultSet.append().current().copyValues(groupDriverRow);
            boolean needInsert = false;
            for (String corp : set) {
                // A sub-company with no row for this user code is not counted as a difference
                // here; searchSubAbsences reports those.
                if (query.locate("corp_no_;driver_user_code_", corp, groupDriverRow.getString("driver_user_code_"))) {
                    // 以集团信息为准，查看多个公司信息的差异
                    // 对比差异
                    String diffFieldStr = "";
                    // 司机信息差异
                    for (String field : checkFields) {
                        // 记录与集团不一致的字段
                        if (!query.getString(field).equals(groupDriverRow.getString(field))) {
                            // Collects the names of the differing columns, comma-terminated, for
                            // example "phone_num_,status_,".
                            diffFieldStr += field + ",";
                        }
                    }
                    String subDriverNo = query.getString("driver_no_");
                    // 比较所有附件信息
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        query.setValue(field, subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subDriverNo, item.ordinal()));
                        // An attachment type present on one side and missing on the other counts
                        // as a difference, using the same column name as the group row.
                        if (query.getBoolean(field) != groupDriverRow.getBoolean(field)) {
                            diffFieldStr += field + ",";
                        }
                    }
                    if (!Utils.isEmpty(diffFieldStr)) {
                        resultSet.append().current().copyValues(query.current());
                        resultSet.setValue("diff_fields_", diffFieldStr);
                        needInsert = true;
                    }
                }
            }
            if (!needInsert) {
                // Finds and deletes the group row appended above, so groups whose sub-companies
                // all match leave nothing in the result.
                resultSet.locate("corp_no_;driver_user_code_", handle.getCorpNo(), groupDriverRow.getString("driver_user_code_"));
                resultSet.delete();
            }
        }
        resultSet.first();
        while (resultSet.fetch()) {
            String name = ourInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
        }
        return resultSet.setOk();
    }

    @Description("集团存在但是子公司不存在司机")
    public DataSet searchSubAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 获取该公司下所有子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        // set2 holds the group account plus its sub-companies. Only rows in those accounts are
        // read.
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2).neq("status_", DriverStatus.已停用);
        // name_ and phone_num_ are exact-match filters, applied only when not empty.
        if (!Utils.isEmpty(headIn.getString("name_"))) where.eq("name_", headIn.getString("name_"));
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) where.eq("phone_num_", headIn.getString("phone_num_"));
        where.build();
        // 获取集团有，但子公司没有司机的信息
        query.add(String.format("                and driver_user_code_ in (\n" +
                "select driver_user_code_ from %s\n" +
                "where corp_no_ in (%s)\n" +
                "group by driver_user_code_\n" +
                "having count(driver_user_code_) < 7)\n", "p_driver_info", String.join(",", set2)));
        // The raw subquery keeps user codes found in fewer than 7 rows across set2, with the
        // account numbers joined into the SQL without quotes.
        query.openReadonly();
        if (query.eof()) {
            return new DataSet().setOk();
        }
        // Only the group's own rows are reported, each followed by the sub-companies missing that
        // driver.
        List<DataRow> groupDrivers = query.records().stream().filter(item -> handle.getCorpNo().equals(item.getString("corp_no_"))).toList();
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;
        DataSet resultSet = new DataSet();
        for (DataRow groupDriverRow : groupDrivers) {
            resultSet.append().current().copyValues(groupDriverRow);
            // 开始比较
            String driverNo = resultSet.getString("driver_no_");
            // 比较所有附件信息
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Same attachment-presence columns as in searchDifferences, set on the group row.
                resultSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", driverNo, item.ordinal()));
            }
            // 加入缺少该司机的子公司
            for (String subCorp : set) {
                // A sub-company with no row for this user code is reported as a row holding only
                // corp_no_; the name is filled in below.
                if (!query.locate("corp_no_;driver_user_code_", subCorp, groupDriverRow.getString("driver_user_code_"))) {
                    resultSet.append().current().setValue("corp_no_", subCorp);
                }
            }
        }
        resultSet.first();
        while (resultSet.fetch()) {
            String name = ourInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);

        }
        return resultSet.setOk();
    }

    @Description("子公司存在但是集团不存在司机")
    public DataSet searchGroupAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 获取该公司下所有子公司
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun(Lang.as("该帐套还没有设置所属子公司！"), Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set).neq("status_", DriverStatus.已停用);
        // Reads sub-company drivers whose user code does not occur among the group account's
        // drivers, through a raw NOT IN subquery.
        if (!Utils.isEmpty(headIn.getString("name_"))) where.eq("name_", headIn.getString("name_"));
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) where.eq("phone_num_", headIn.getString("phone_num_"));
        where.build();
        // 获取子公司有，但集团没有司机的信息
        query.add(String.format("and driver_user_code_ not in (select driver_user_code_ from %s where corp_no_ = '%s')", "p_driver_info", handle.getCorpNo()));
        query.openReadonly();
        // Live attachments of all sub-companies, grouped so each account, driver and type appears
        // once.
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;

        query.first();
        while (query.fetch()) {
            String name = ourInfoList.getShortName(query.getString("corp_no_"));
            query.setValue("corp_name_", name);

            // Attachment presence is checked in the driver's own sub-company, using the
            // sub-company driver number.
            String subDriverNo = query.getString("driver_no_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                query.setValue(item.getobjTypeName(), subEnclosure.locate("corp_no_;obj_code_;obj_type_", query.getString("corp_no_"), subDriverNo, item.ordinal()));
            }
        }
        return query.setOk();
    }

    @Override
    @Description("司机数据统计")
    public DataSet driverDataStat(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        // driver_total_ starts at 0, so an empty search returns 0.
        resultSet.head().setValue("driver_total_", 0);

        // The cached total lives for an hour per account. Only a numeric cached string is used.
        String key = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, "driverDataStat" + handle.getCorpNo(), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            if (!Utils.isEmpty(json) && Utils.isNumeric(json)) {
                resultSet.head().setValue("driver_total_", json);
                return resultSet.setOk();
            }
        }
        // Counts drivers that are not stopped through the base search with maxRecord 49999, so the
        // total can be at most that.
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("maxRecord", 49999, "not_status_", DriverStatus.已停用)).elseThrow();
        if (driverSet.eof()) {
            return resultSet.setOk();
        }
        // An empty result returns 0 without caching it, so the next call queries again.
        int driverTotal = driverSet.size();
        resultSet.head().setValue("driver_total_", driverTotal);

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, 60 * 60, String.valueOf(driverTotal));
        }

        return resultSet.setOk();
    }

    @Override
    @Description("查询下月证件过期司机")
    public DataSet searchNextMonthExpiredDrivers(IHandle handle, DataRow headIn) {
        // The window is (now, now plus one month]: a certificate expiring exactly one month from
        // now is included, and one that expired already is not.
        Datetime now = new Datetime();
        Datetime nextMonthTime = now.inc(Datetime.DateType.Month, 1);
        // 1-身份证，2-驾驶证，3-从业资格证，0-全部
        int licenseType = headIn.getInt("license_type_");
        // licenseType picks one certificate (1 ID card, 2 driving licence, 3 qualification) or all
        // three with 0. Any other value yields no rows.
        SqlQuery query = new MysqlQuery(handle);
        query.add("select driver_user_code_,name_, start_time_,end_time_,qualification_start_date_,qualification_end_date_,");
        query.add("license_start_time_, license_end_time_,phone_num_,driver_no_ from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("status_", DriverStatus.已认证);
        if (headIn.hasValue("name_")) {
            where.eq("name_", headIn.getString("name_"));
        }
        if (headIn.hasValue("phone_num_")) {
            where.eq("phone_num_", headIn.getValue("phone_num_"));
        }
        // SearchText_ adds a grouped OR of full wildcard name and phone matches.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("name_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("phone_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // These raw clauses are added after where.build() as one parenthesised OR group, so a
        // driver qualifies if any of the three end dates falls in the window.
        query.add("and ((end_time_ > '%s'", now);
        query.add("and end_time_ <= '%s')", nextMonthTime);

        query.add("or ( qualification_end_date_> '%s'", now);
        query.add("and qualification_end_date_ <= '%s')", nextMonthTime);

        query.add("or ( license_end_time_ > '%s'", now);
        query.add("and license_end_time_ <= '%s'))", nextMonthTime);
        query.openReadonly();

        // 筛选未授权的司机
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);
        // A driver can produce up to three result rows, one per certificate that the check marks
        // 即将过期.
        DataSet resultSet = new DataSet();
        query.first();
        while (query.fetch()) {
            // The SQL only narrows the candidates. A row is added only when
            // LicenseExpirationCheckUtils also returns 即将过期 for that certificate.
            if (licenseType == 0 || licenseType == 1) {
                // 身份证证件过期信息
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkIDCard(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("name_", query.getString("name_"))
                            .setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_"))
                            .setValue("license_type_", Lang.as("身份证"))
                            .setValue("issue_time_", query.getString("start_time_"))
                            .setValue("expire_time_", query.getString("end_time_"));
                }
            }
            if (licenseType == 0 || licenseType == 2) {

                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkDriverLicense(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("name_", query.getString("name_"))
                            .setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_"))
                            .setValue("license_type_", Lang.as("驾驶证"))
                            .setValue("issue_time_", query.getString("license_start_time_"))
                            .setValue("expire_time_", query.getString("license_end_time_"));
                }
            }
            if (licenseType == 0 || licenseType == 3) {
                // 从业资格证
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkQualificationLicense(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    // The qualification row's expire_time_ is set as a Datetime, while the other
                    // two certificates use the string value.
                    resultSet.append().setValue("name_", query.getString("name_"))
                            .setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_"))
                            .setValue("license_type_", Lang.as("从业资格证"))
                            .setValue("issue_time_", query.getString("qualification_start_date_"))
                            .setValue("expire_time_", query.getDatetime("qualification_end_date_"));
                }
            }
        }
        return resultSet.setOk();
    }

    @Description("查询附件缺失司机")
    public DataSet searchMissAttachment(IHandle handle, DataRow headIn) {
        // Lists drivers created by the current user and not stopped that lack at least one of five
        // required certificate attachments.
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select driver_no_,name_,phone_num_ from %s", "p_driver_info");
        SqlWhere sqlWhere = dataOut.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo()).eq("create_user_", handle.getUserCode()).neq("status_", DriverStatus.已停用.ordinal());
        if (headIn.hasValue("name_")) {
            sqlWhere.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            sqlWhere.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("searchText")) {
            sqlWhere.AND().like("name_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All).or().like("phone_num_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All);
        }
        sqlWhere.build();
        dataOut.openReadonly();

        if (dataOut.eof()) {
            return new DataSet().setOk();
        }

        // The driver numbers limit the attachment query to these drivers.
        List<String> driverNoList = dataOut.records().stream().map(row -> row.getString("driver_no_")).toList();

        // 需要核对的资质附件
        List<Integer> driverObjType = Arrays.asList(PAccessorysEntity.ObjType.身份证.ordinal(), PAccessorysEntity.ObjType.身份证反面.ordinal(), PAccessorysEntity.ObjType.驾驶证.ordinal(), PAccessorysEntity.ObjType.驾驶证副页面.ordinal(),
                PAccessorysEntity.ObjType.从业资格证.ordinal());


        // Attachments that are not deleted and belong to the listed drivers and the five required
        // types.
        DataSet attachSet = EntityQuery.findDataSet(handle, PAccessorysEntity.class,
                where2 -> where2
                        .neq("status_", PAccessorysEntity.Status.删除)
                        .eq("type_", PAccessorysEntity.Type.司机)
                        .in("obj_type_", driverObjType)
                        .in("obj_code_", driverNoList));

        // Defaults to 500 rows. The cap is applied through recNo while the loop runs.
        int maxRecord = 500;
        if(headIn.hasValue("maxRecord")){
            maxRecord = headIn.getInt("maxRecord");
        }

        dataOut.first();
        while (dataOut.fetch()) {
            String driverNo = dataOut.getString("driver_no_");
            // The flag stays true only if all five types are found, and such drivers are removed.
            boolean inNeedDel = true;
            for (Integer objType : driverObjType) {
                if (attachSet.locate("obj_code_;obj_type_", driverNo, objType)) {
                    // Each type gets a column named by its ordinal's decimal string, holding true
                    // or false.
                    dataOut.setValue(String.valueOf(objType), true);
                } else {
                    dataOut.setValue(String.valueOf(objType), false);
                    inNeedDel = false;
                }
            }
            if (inNeedDel) {
                dataOut.delete();
            } else {
                // A driver missing something is kept only while its position is within maxRecord.
                if (dataOut.recNo() > maxRecord) {
                    dataOut.delete();
                }
            }
        }
        return dataOut.setOk();
    }

    @Description("用于从其他账套复制司机信息到本账套")
    public boolean batchCopyDriver(IHandle handle, DataSet dataIn) {
        // An empty input is a success with nothing inserted.
        if (dataIn.eof()) return true;

        // Each input row is converted into an entity, then all are inserted in one call.
        List<DriverInfoEntity> list = new ArrayList<>();
        while (dataIn.fetch()){
            DriverInfoEntity entity = dataIn.current().asEntity(DriverInfoEntity.class);
            list.add(entity);
        }

        dataIn.first( );
        // The set is opened with the first row's driver_no_ and every converted entity is inserted
        // through it.
        if (!Utils.isEmpty(list))
            EntityMany.open(handle, DriverInfoEntity.class, dataIn.getString("driver_no_")).insert(list);
        return true;
    }

    /**
     * Extension hooks called by this service: saveDrivercertificateNew after its attachments are
     * saved, driverCopyCorporation after the local add or change, and saveDrivercertificate after
     * its commit. A missing plugin skips them.
     */
    public interface Plugin_SvrDriverInfo extends Plugin {

        /**
         * Receives the submitted headIn and the stored driver row read before any attachment
         * change.
         */
        void SvrDriverInfo_saveDrivercertificateNew(IHandle handle, DataRow headIn, DataRow driverRow) throws ServiceExecuteException;

        /**
         * Receives the copied driver data with source-account fields blanked, and isAppend true
         * when a new local driver was created.
         */
        void SvrDriverInfo_driverCopyCorporation(IHandle handle, DataSet query, boolean isAppend) throws DataValidateException;

        /**
         * Receives the trimmed headIn and the driver entity as read after the commit.
         */
        void SvrDriverInfo_saveDrivercertificate(IHandle handle, DataRow headIn, DriverInfoEntity driverInfo);

    }
}

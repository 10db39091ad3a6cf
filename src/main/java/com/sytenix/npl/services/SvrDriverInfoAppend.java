/*
 * Adds one driver record after checking that its phone number and identity card are not already
 * used, except where the current corp number is "220701". Missing values are filled in first: a
 * temporary identity card from DriverInfoUtils, a user code from the DPL user service, and a
 * driver number from SvrDriverDetalis. The insert runs in its own transaction. After it commits,
 * several steps follow: a license check that may raise the status, an identity-card binding, a
 * driver–corporation link through DPL, removal of a Redis stats key, and an optional plugin hook.
 * validateHeadIn strips whitespace from the phone and ID fields and checks their lengths.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.DriverBaseHeadInEntity;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.utils.DriverInfoUtils;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.relate.ApiDriverRelatedModify;
import site.obvoro.dpl.api.user.ApiUserInfoManage;
import site.obvoro.fpl.api.driver.ApiDriverAppend;

/**
 * Prototype scope gives each lookup its own instance, so the inherited service state is not shared
 * between calls.
 */
@Component
@Scope("prototype")
@Description("新增司机信息")
public class SvrDriverInfoAppend
        extends CustomEntityService<DriverBaseHeadInEntity, EmptyEntity, DriverBaseHeadInEntity, EmptyEntity> implements ApiDriverAppend {
    /**
     * Used only to log a failed driver–corporation link, which does not abort the append.
     */
    private static Logger log = LoggerFactory.getLogger(SvrDriverInfoAppend.class);

    /**
     * Its validate call on the corp number is the first step of process, before any query runs.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Wraps the single row as a DataSet and goes through the inherited execute path rather than
     * calling process directly.
     */
    @Override
    public DataSet append(IHandle handle, DataRow headIn) {
        return this.execute(handle, headIn.toDataSet());
    }

    /**
     * Calls process directly with no body rows. Every failure comes back as an exception, so a
     * normal return is always true and the resulting DataSet is discarded.
     */
    public boolean doAppend(IHandle handle, DriverBaseHeadInEntity headIn) throws DataException {
        this.process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, DriverBaseHeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        ourInfoList.validate(handle.getCorpNo());
        // Looks up an existing driver with the same phone number. The result is ignored when the
        // corp is "220701".
        DataSet driverSet = EntityQuery.findDataSet(handle, DriverInfoEntity.class, (ow) -> ow.eq("phone_num_", headIn.getPhone_num_()));
        if (!driverSet.eof() && !"220701".equals(handle.getCorpNo())) {
            throw new DataValidateException(String.format(Lang.as("保存失败,当前账套 %s 已存在联系方式为：%s 的司机 %s！"), handle.getCorpNo(), driverSet.getString("phone_num_"), driverSet.getString("name_")));
        }
        // An empty card is replaced by a temporary one, so from here on headIn always carries a
        // non-empty identity card. An empty temporary value aborts before anything is written.
        if (Utils.isEmpty(headIn.getIdentity_card_())) {
            String temporaryIdentityCard = DriverInfoUtils.createTemporaryIdentityCard(handle);
            if (Utils.isEmpty(temporaryIdentityCard)) {
                throw new DataValidateException(Lang.as("临时身份证获取失败，请重试"));
            }
            headIn.setIdentity_card_(temporaryIdentityCard);
        } else if (!"220701".equals(handle.getCorpNo())) {
            DataSet identity = EntityQuery.findDataSet(handle, DriverInfoEntity.class, (ow) -> ow.eq("identity_card_", headIn.getIdentity_card_()));
            if (!identity.eof()) {
                throw new DataValidateException(String.format(Lang.as("保存失败,当前账套 %s 已存在身份证号为：%s 的司机 %s！"), handle.getCorpNo(), identity.getString("identity_card_"), identity.getString("name_")));
            }
        }

        // Without a user code, a user is imported under corp "220701" using the phone and name. A
        // failed call becomes a RuntimeException and an empty reply becomes a WorkingException.
        // The first row's userCode is written back into headIn, so it is non-empty for every later
        // step.
        if (Utils.isEmpty(headIn.getDriver_user_code_())) {
            String phone = headIn.getPhone_num_();
            DataSet dataSet = DplServer.target(ApiUserInfoManage.class).importUser(handle, new DataRow().setValue("corpNo", "220701").setValue("mobile", phone).setValue("name_", headIn.getName_()).toDataSet());
            if (dataSet.isFail())
                throw new RuntimeException(dataSet.message());

            if (dataSet.eof())
                throw new WorkingException(String.format(Lang.as("创建司机%s时，生成司机对应用户失败!"), headIn.getName_()));
            headIn.setDriver_user_code_(dataSet.getString("userCode"));
        }

        // A null handle is passed as the third argument of getDriverNo when it generates a number
        // for the current corp.
        if (Utils.isEmpty(headIn.getDriver_no_()))
            headIn.setDriver_no_(SvrDriverDetalis.getDriverNo(handle, handle.getCorpNo(), null));
        // Opens the entity by phone number and throws if a row already matches. This check has no
        // corp exception, so it also applies to "220701", where the earlier phone check was
        // skipped.
        EntityOne<DriverInfoEntity> insertOne = EntityOne.open(handle, DriverInfoEntity.class,
                        (Consumer<SqlWhere>) ow -> ow.eq("phone_num_", headIn.getPhone_num_()))
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("保存失败,当前账套 %s 已存在联系方式为：%s 的司机 %s！"), handle.getCorpNo(), headIn.getPhone_num_(), headIn.getName_())));
        // The insert is committed before the follow-up calls. An exception inside the lambda
        // leaves the try block before commit, and nothing after it runs.
        try (Transaction tx = new Transaction(handle)) {
            insertOne.orElseInsert((item) -> {
                // The name is trimmed and the phone is copied as is, already whitespace-free when
                // validateHeadIn has run. The optional fields below are copied only when non-empty
                // or non-null, so absent values keep whatever the entity holds by default.
                item.setName_(headIn.getName_().trim());
                item.setPhone_num_(headIn.getPhone_num_());
                if (!Utils.isEmpty(headIn.getDriver_user_code_()))
                    item.setDriver_user_code_(headIn.getDriver_user_code_());
                if (!Utils.isEmpty(headIn.getDriver_no_()))
                    item.setDriver_no_(headIn.getDriver_no_());
                if (!Utils.isEmpty(headIn.getIdentity_card_()))
                    item.setIdentity_card_(headIn.getIdentity_card_());
                if (!Utils.isEmpty(headIn.getPatenteNo_()))
                    item.setPatenteNo_(headIn.getPatenteNo_());
                if (!Utils.isEmpty(headIn.getPatenteName_()))
                    item.setPatenteName_(headIn.getPatenteName_());
                if (!Utils.isEmpty(headIn.getIdentity_address_()))
                    item.setIdentity_address_(headIn.getIdentity_address_());
                if (headIn.getStart_time_() != null)
                    item.setStart_time_(headIn.getStart_time_());
                if (headIn.getEnd_time_() != null)
                    item.setEnd_time_(headIn.getEnd_time_());
                if (headIn.getLicenseFirstTime_() != null) {
                    item.setLicenseFirstTime_(headIn.getLicenseFirstTime_());
                }
                if (!Utils.isEmpty(headIn.getLicense_type_())) {
                    item.setLicense_type_(headIn.getLicense_type_());
                }
                if (!Utils.isEmpty(headIn.getLicense_address_())) {
                    item.setLicense_address_(headIn.getLicense_address_());
                }
                if (headIn.getLicense_start_time_() != null) {
                    item.setLicense_start_time_(headIn.getLicense_start_time_());
                }
                if (headIn.getLicense_end_time_() != null) {
                    item.setLicense_end_time_(headIn.getLicense_end_time_());
                }
                if (!Utils.isEmpty(headIn.getArchivesNo_())) {
                    item.setArchivesNo_(headIn.getArchivesNo_());
                }
                if (!Utils.isEmpty(headIn.getBusiness_qualification_no_())) {
                    item.setBusiness_qualification_no_(headIn.getBusiness_qualification_no_());
                }
                if (!Utils.isEmpty(headIn.getDept_code_())) {
                    item.setDept_code_(headIn.getDept_code_());
                }
                if (!Utils.isEmpty(headIn.getPayeeNo_())) {
                    item.setPayeeNo_(headIn.getPayeeNo_());
                }
                if (!Utils.isEmpty(headIn.getRemark_())) {
                    item.setRemark_(headIn.getRemark_());
                }
                if (!Utils.isEmpty(headIn.getSource_())) {
                    item.setSource_(headIn.getSource_());
                }
                if (!Utils.isEmpty(headIn.getIdentityIssuingAuthority_())) {
                    item.setIdentityIssuingAuthority_(headIn.getIdentityIssuingAuthority_());
                }
                if (!Utils.isEmpty(headIn.getQualificationIssuingAuthority_())) {
                    item.setQualificationIssuingAuthority_(headIn.getQualificationIssuingAuthority_());
                }
                if (headIn.getQualificationStartDate_() != null) {
                    item.setQualificationStartDate_(headIn.getQualificationStartDate_());
                }
                if (headIn.getQualificationEndDate_() != null) {
                    item.setQualificationEndDate_(headIn.getQualificationEndDate_());
                }
                // Unset enum-like fields get defaults: auth type becomes the ordinal of 企业认证, type
                // becomes 挂靠, status becomes 未认证, and the work-phone flag becomes false. Work
                // status is always forced to 未接单, whatever the input says. An empty driver corp
                // number defaults to "220701".
                item.setAuthType_(headIn.getAuthType_() == null ? DriverInfoEntity.Authtype.企业认证.ordinal() : headIn.getAuthType_());
                item.setType_(headIn.getType_() == null ? DriverTypeEnum.挂靠 : headIn.getType_());
                item.setStatus_(headIn.getStatus_() == null ? DriverStatus.未认证 : headIn.getStatus_());
                item.setIsWorkPhone_(headIn.getIsWorkPhone_() == null ? false : headIn.getIsWorkPhone_());
                item.setWorkStatus_(DriverInfoEntity.WorkStatus.未接单);
                item.setDriverCorpNo_(Utils.isEmpty(headIn.getDriverCorpNo_()) ? "220701" : headIn.getDriverCorpNo_());
                // The designated-payee text fields are trimmed before storing, unlike most
                // personal fields above, which are stored as given.
                if (!Utils.isEmpty(headIn.getDesignated_bank_name_())) {
                    item.setDesignated_bank_name_(headIn.getDesignated_bank_name_().trim());
                }
                if (!Utils.isEmpty(headIn.getDesignated_identity_card_())) {
                    item.setDesignated_identity_card_(headIn.getDesignated_identity_card_().trim());
                }
                if (!Utils.isEmpty(headIn.getDesignated_identity_address_())) {
                    item.setDesignated_identity_address_(headIn.getDesignated_identity_address_().trim());
                }
                if (headIn.getDesignated_identity_valid_start_() != null) {
                    item.setDesignated_identity_valid_start_(headIn.getDesignated_identity_valid_start_());
                }
                if (headIn.getDesignated_identity_valid_end_() != null) {
                    item.setDesignated_identity_valid_end_(headIn.getDesignated_identity_valid_end_());
                }
                if (!Utils.isEmpty(headIn.getDesignated_identity_issuing_authority_())) {
                    item.setDesignated_identity_issuing_authority_(headIn.getDesignated_identity_issuing_authority_().trim());
                }
                if (!Utils.isEmpty(headIn.getDesignated_bank_card_())) {
                    item.setDesignated_bank_card_(headIn.getDesignated_bank_card_().trim());
                }
                if (!Utils.isEmpty(headIn.getDesignated_bank_phone_num_())) {
                    item.setDesignated_bank_phone_num_(headIn.getDesignated_bank_phone_num_().trim());
                }
                if (!Utils.isEmpty(headIn.getDesignated_bank_gateways_())) {
                    item.setDesignated_bank_gateways_(headIn.getDesignated_bank_gateways_().trim());
                }
                if (headIn.getEnable_designated_() != null) {
                    item.setEnable_designated_(headIn.getEnable_designated_());
                }
            });
            tx.commit();
        }

        // check license auth
        ServiceSign authCheck = FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, new DataRow()
                .setValue("driver_user_code_", headIn.getDriver_user_code_())
        );
        // Runs after the commit, outside the transaction. Status changes to 已认证 only when the
        // check call succeeds, reports isAuth true, and the stored status is still 未认证, so a
        // caller-supplied status such as a later stage is never overwritten.
        if (authCheck.isOk() && authCheck.dataOut().getBoolean("isAuth")) {
            if (insertOne.get().getStatus_() == DriverStatus.未认证) {
                insertOne.update((item)-> item.setStatus_(DriverStatus.已认证));
            }
        }

        // 如果司机维护了自己的身份证，这里就需要做一次账套与司机资源表的绑定
        if (Utils.isEmpty(headIn.getIdentity_card_()) || "220701".equals(handle.getCorpNo())) {
        } else {
            // Since an empty card was replaced earlier, the card test always passes here, and in
            // practice only the corp check decides whether binding happens. A temporary card is
            // bound too.
            DataSet dataSet = new DataSet();
            // Head status 1 and the acting user code, plus one row pairing the identity card with
            // the driver number, form the batch sent to the resource-auth service.
            dataSet.head().setValue("status_", 1).setValue("user_code_", handle.getUserCode());
            dataSet.append().setValue("identity_card_", headIn.getIdentity_card_()).setValue("driver_no_", headIn.getDriver_no_());

            ServiceSign dataOut_ = AdminServices.SvrDriverResourceAuth.batchSave.callLocal(handle, dataSet);
            // A failure aborts with an exception, but the driver row was already committed and
            // stays in place.
            if (dataOut_.isFail()) {
                throw new DataValidateException(dataOut_.message());
            }
        }

        // 输入司机用户信息后可以从dpl服务关联进行司机和企业的绑定
        if (Utils.isEmpty(headIn.getDriver_user_code_()) || "220701".equals(handle.getCorpNo())) {
        } else {
            // Links the driver's user code to the current corp with relation status 0, driver
            // information on, not disabled and no data sync. The user code is always set by now,
            // so only the corp check skips this.
            DataRow dataRow = new DataRow()
                    .setValue("driver_user_code_", headIn.getDriver_user_code_())
                    .setValue("related_corporation_", handle.getCorpNo())
                    .setValue("related_corporation_status_", 0)
                    .setValue("driver_information_", true)
                    .setValue("disable_", false)
                    .setValue("sync_driver_data_", false);
            DataSet dataSet = DplServer.target(ApiDriverRelatedModify.class).execute(handle, dataRow.toDataSet());
            // A failed link is only logged. The append still succeeds, and the link has to be
            // repaired separately.
            if (dataSet.isFail())
                log.error(dataSet.message());
        }

        // The key combines SvrDriverDetalis with "driverDataStat" plus the corp number; for corp
        // "A01" the name part is "driverDataStatA01". Deleting it forces that corp's driver
        // statistics to be rebuilt on the next read.
        String bufferKey = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, "driverDataStat" + handle.getCorpNo(), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(bufferKey);
        }
        // Plugins run last and receive headIn with the filled-in identity card, user code and
        // driver number, not just the caller's original values.
        PluginFactory.getPlugin(this, Plugin_SvrDriverInfoAppend.class)
                .ifPresent(item -> item.SvrDriverInfo_append(handle, headIn));
        // Returns the entity's DataSet, marked as successful, which holds the inserted row and any
        // status change made by the license check.
        return insertOne.dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(DriverBaseHeadInEntity head) throws DataValidateException {
        // The null check must come first, because every later check dereferences head.
        DataValidateException.stopRun(Lang.as("新增参数不允许为空"), head == null);
        DataValidateException.stopRun(Lang.as("姓名不允许为空"), Utils.isEmpty(head.getName_()));
        DataValidateException.stopRun(Lang.as("手机号不允许为空"), Utils.isEmpty(head.getPhone_num_()));
        // 去除手机号中的空格
        String newPhone = head.getPhone_num_().replaceAll("\\s+", "");
        DataValidateException.stopRun(Lang.as("手机号不允许超过11位"), newPhone.length() > 11);
        head.setPhone_num_(newPhone);
        // The bank-reserved and designated-payee phone numbers follow the same
        // strip-then-limit-to-11 rule, but only when supplied.
        if (!Utils.isEmpty(head.getBank_phone_num_())) {
            newPhone = head.getBank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("银行卡预留手机号不允许超过11位"), newPhone.length() > 11);
            head.setBank_phone_num_(newPhone);
        }
        if (!Utils.isEmpty(head.getDesignated_bank_phone_num_())) {
            newPhone = head.getDesignated_bank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("指定收款人银行卡预留手机号不允许超过11位"), newPhone.length() > 11);
            head.setDesignated_bank_phone_num_(newPhone);
        }
        if (!Utils.isEmpty(head.getIdentity_card_())) {
            // Identity cards are only trimmed at the ends, not stripped inside, so an inner space
            // counts toward the 18-character limit.
            String trim = head.getIdentity_card_().trim();
            DataValidateException.stopRun(Lang.as("司机身份证号不允许超过18位"), trim.length() > 18);
            head.setIdentity_card_(trim);
        }
        if (!Utils.isEmpty(head.getDesignated_identity_card_())) {
            String trim = head.getDesignated_identity_card_().trim();
            DataValidateException.stopRun(Lang.as("指定收款人身份证号不允许超过18位"), trim.length() > 18);
            head.setDesignated_identity_card_(trim);
        }
    }

    /**
     * Optional extension point. PluginFactory supplies at most one implementation, which is called
     * after the driver is saved and all follow-up steps have finished.
     */
    public interface Plugin_SvrDriverInfoAppend extends Plugin {
        void SvrDriverInfo_append(IHandle handle, DriverBaseHeadInEntity headIn);
    }
}

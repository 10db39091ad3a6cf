/*
 * Updates driver records from a list of input entities and applies only the fields the caller
 * supplied. Both doModify entry points first run validateBodyIn over every item, which normalises
 * phone and identity numbers in place. Only after that do they hand the list to process, so a bad
 * item stops the batch before anything is written. The overload taking oldCorpNo also blanks each
 * item's type and maps department codes to fleet codes. process handles each driver in turn under
 * a per-driver lock and its own transaction, records type changes and commits, then offers the
 * item to any registered plugin.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.DriverBaseHeadInEntity;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.utils.SyncUtils;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Description("修改司机信息")
public class SvrDriverInfoModify extends CustomEntityService<EmptyEntity, DriverBaseHeadInEntity, EmptyEntity, EmptyEntity> {

    // 扩展点：司机信息修改后由外部实现处理
    public interface Plugin_SvrDriverInfoModify extends Plugin {
        /**
         * Called once per input item, after that item's transaction has closed. It receives the
         * whole batch, the current item, the driver row as read before the update, and the skip
         * flag captured from the item.
         */
        void SvrDriverInfo_modify(IHandle handle, List<DriverBaseHeadInEntity> bodyIn, DriverBaseHeadInEntity inEntity, DriverInfoEntity entity, Boolean isSkip_enterprise_validation_);
    }

    /**
     * 修改司机信息，并按 oldCorpNo 转换车队代码
     *
     * @param bodyIn    修改的信息
     * @param oldCorpNo 用于查找车队代码的帐套
     */
    public boolean doModify(IHandle handle, List<DriverBaseHeadInEntity> bodyIn, String oldCorpNo) throws DataException {
        // type stays null for the whole loop. Setting it on every item makes process leave the
        // stored type untouched, so this path never writes a type-change record.
        DriverTypeEnum type = null;
        for (DriverBaseHeadInEntity entity : bodyIn) {
            // Validation runs in the same loop as the code conversion, but process is only called
            // after the loop ends, so an invalid item throws before any driver is updated.
            validateBodyIn(entity);
            // 清空类型，不修改司机的类型
            entity.setType_(type);
            // 帐套 220701 或未传入部门时不转换车队代码
            if (handle.getCorpNo().equals("220701") || Utils.isEmpty(entity.getDept_code_())) {
                continue;
            } else {
                String fleet_code = SyncUtils.getFleetCode(handle, entity.getDept_code_(), oldCorpNo);
                entity.setDept_code_(fleet_code);
            }
        }
        // process does not use headIn, so null is passed. The method always returns true, and
        // failures surface only as exceptions.
        process(handle, null, bodyIn);
        return true;
    }

    /**
     * Works like the overload above but keeps each item's type and dept code as given, so process
     * may change the driver's type and record that change.
     */
    public boolean doModify(IHandle handle, List<DriverBaseHeadInEntity> bodyIn) throws DataException {
        for (DriverBaseHeadInEntity entity : bodyIn) {
            validateBodyIn(entity);
        }
        process(handle, null, bodyIn);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DriverBaseHeadInEntity> bodyIn) throws DataException {

        for (DriverBaseHeadInEntity inEntity : bodyIn) {

            // Reads the current row before locking and before the update. It supplies the old type
            // and create time for the change record and is the object the plugin receives, so the
            // plugin sees pre-update values. A driver code with no row throws here and stops the
            // batch, while items processed earlier stay committed.
            DriverInfoEntity searchedDriverInfo = EntityOne.open(handle, DriverInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("driver_user_code_", inEntity.getDriver_user_code_())).isEmptyThrow(() -> new DataQueryException(Lang.as("未查找到账套 %s 下 code为 %s 的司机"), handle.getCorpNo(), inEntity.getDriver_user_code_())).get();
            boolean isSkip_enterprise_validation_ = inEntity.isSkip_enterprise_validation_();
            // The lock key combines the corp-scoped group key with the driver code, so concurrent
            // edits of the same driver are serialised while different drivers proceed. Both
            // resources close when the block exits, and an exception before commit leaves the
            // transaction closed without committing.
            try (Locker locker = new Locker(DriverInfoEntity.buildGroupKey(handle), inEntity.getDriver_user_code_()); Transaction tx = new Transaction(handle)) {
                // If requestLock does not succeed within the 3000 wait it is given, the item fails
                // with the locker's message and this driver is not updated.
                if (!locker.requestLock("修改司机资料", 3000)) {
                    throw new DataValidateException(locker.message());
                }
                // A field is copied only when its input value is non-null, so null means keep the
                // stored value, while a non-null empty string does overwrite it. name_ and
                // driver_id_ use isEmpty instead, so an empty value never overwrites them. Most
                // text fields are trimmed, but dept_code_ and payeeNo_ are written without
                // trimming.
                EntityOne.open(handle, DriverInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("driver_user_code_", inEntity.getDriver_user_code_()))
                        .update(drivingItem -> {
                            if (!Utils.isEmpty(inEntity.getName_())) {
                                drivingItem.setName_(inEntity.getName_().trim());
                            }
                            if (inEntity.getIdentity_card_() != null) {
                                drivingItem.setIdentity_card_(inEntity.getIdentity_card_().trim());
                            }
                            if (inEntity.getIsWorkPhone_() != null) {
                                drivingItem.setIsWorkPhone_(inEntity.getIsWorkPhone_());
                            }
                            if (inEntity.getPatenteNo_() != null) {
                                drivingItem.setPatenteNo_(inEntity.getPatenteNo_().trim());
                            }
                            if (inEntity.getPatenteName_() != null) {
                                drivingItem.setPatenteName_(inEntity.getPatenteName_().trim());
                            }
                            if (inEntity.getIdentity_address_() != null) {
                                drivingItem.setIdentity_address_(inEntity.getIdentity_address_().trim());
                            }
                            if (inEntity.getStart_time_() != null) {
                                drivingItem.setStart_time_(inEntity.getStart_time_());
                            }
                            if (inEntity.getEnd_time_() != null) {
                                drivingItem.setEnd_time_(inEntity.getEnd_time_());
                            }
                            if (inEntity.getLicenseFirstTime_() != null) {
                                drivingItem.setLicenseFirstTime_(inEntity.getLicenseFirstTime_());
                            }
                            if (inEntity.getLicense_type_() != null) {
                                drivingItem.setLicense_type_(inEntity.getLicense_type_().trim());
                            }
                            if (inEntity.getLicense_address_() != null) {
                                drivingItem.setLicense_address_(inEntity.getLicense_address_().trim());
                            }
                            if (inEntity.getLicense_start_time_() != null) {
                                drivingItem.setLicense_start_time_(inEntity.getLicense_start_time_());
                            }
                            if (inEntity.getLicense_end_time_() != null) {
                                drivingItem.setLicense_end_time_(inEntity.getLicense_end_time_());
                            }
                            if (inEntity.getIdentityIssuingAuthority_() != null) {
                                drivingItem.setIdentityIssuingAuthority_(inEntity.getIdentityIssuingAuthority_().trim());
                            }
                            if (inEntity.getQualificationStartDate_() != null) {
                                drivingItem.setQualificationStartDate_(inEntity.getQualificationStartDate_());
                            }
                            if (inEntity.getQualificationEndDate_() != null) {
                                drivingItem.setQualificationEndDate_(inEntity.getQualificationEndDate_());
                            }
                            if (inEntity.getQualificationIssuingAuthority_() != null) {
                                drivingItem.setQualificationIssuingAuthority_(inEntity.getQualificationIssuingAuthority_().trim());
                            }
                            if (inEntity.getArchivesNo_() != null) {
                                drivingItem.setArchivesNo_(inEntity.getArchivesNo_().trim());
                            }
                            if (inEntity.getBusiness_qualification_no_() != null) {
                                drivingItem.setBusiness_qualification_no_(inEntity.getBusiness_qualification_no_().trim());
                            }
                            if (inEntity.getStatus_() != null) {
                                drivingItem.setStatus_(inEntity.getStatus_());
                            }
                            if (inEntity.getDept_code_() != null) {
                                drivingItem.setDept_code_(inEntity.getDept_code_());
                            }
                            if (inEntity.getPayeeNo_() != null) {
                                drivingItem.setPayeeNo_(inEntity.getPayeeNo_());
                            }
                            if (inEntity.getPhone_num_() != null) {
                                drivingItem.setPhone_num_(inEntity.getPhone_num_().trim());
                            }
                            if (inEntity.getRemark_() != null) {
                                drivingItem.setRemark_(inEntity.getRemark_().trim());
                            }
                            if (inEntity.getAuthType_() != null) {
                                drivingItem.setAuthType_(inEntity.getAuthType_());
                            }
                            if (inEntity.getEdition_() != null) {
                                drivingItem.setEdition_(inEntity.getEdition_());
                            }
                            if (inEntity.getSource_() != null) {
                                drivingItem.setSource_(inEntity.getSource_());
                            }
                            if (inEntity.getType_() != null) {
                                drivingItem.setType_(inEntity.getType_());
                            }
                            if (inEntity.getBank_card_() != null) {
                                drivingItem.setBank_card_(inEntity.getBank_card_().trim());
                            }
                            if (inEntity.getBank_phone_num_() != null) {
                                drivingItem.setBank_phone_num_(inEntity.getBank_phone_num_().trim());
                            }
                            if (inEntity.getBank_gateways_() != null) {
                                drivingItem.setBank_gateways_(inEntity.getBank_gateways_().trim());
                            }
                            if (inEntity.getDesignated_bank_name_() != null) {
                                drivingItem.setDesignated_bank_name_(inEntity.getDesignated_bank_name_().trim());
                            }
                            if (inEntity.getDesignated_identity_card_() != null) {
                                drivingItem.setDesignated_identity_card_(inEntity.getDesignated_identity_card_().trim());
                            }
                            if (inEntity.getDesignated_identity_address_() != null) {
                                drivingItem.setDesignated_identity_address_(inEntity.getDesignated_identity_address_().trim());
                            }
                            if (inEntity.getDesignated_identity_valid_start_() != null) {
                                drivingItem.setDesignated_identity_valid_start_(inEntity.getDesignated_identity_valid_start_());
                            }
                            if (inEntity.getDesignated_identity_valid_end_() != null) {
                                drivingItem.setDesignated_identity_valid_end_(inEntity.getDesignated_identity_valid_end_());
                            }
                            if (inEntity.getDesignated_identity_issuing_authority_() != null) {
                                drivingItem.setDesignated_identity_issuing_authority_(inEntity.getDesignated_identity_issuing_authority_().trim());
                            }
                            if (inEntity.getDesignated_bank_card_() != null) {
                                drivingItem.setDesignated_bank_card_(inEntity.getDesignated_bank_card_().trim());
                            }
                            if (inEntity.getDesignated_bank_phone_num_() != null) {
                                drivingItem.setDesignated_bank_phone_num_(inEntity.getDesignated_bank_phone_num_().trim());
                            }
                            if (inEntity.getDesignated_bank_gateways_() != null) {
                                drivingItem.setDesignated_bank_gateways_(inEntity.getDesignated_bank_gateways_().trim());
                            }
                            if (!Utils.isEmpty(inEntity.getDriver_id_())) {
                                drivingItem.setDriver_id_(inEntity.getDriver_id_());
                            }
                            if (inEntity.getEnable_designated_() != null) {
                                drivingItem.setEnable_designated_(inEntity.getEnable_designated_());
                            }
                            if (inEntity.getWorkStatus_() != null) {
                                drivingItem.setWorkStatus_(inEntity.getWorkStatus_());
                            }
                        });
                // The change record is written inside the same transaction, and only when a type
                // was supplied and differs from the row read at the start. Through the oldCorpNo
                // overload the type is always null, so this never fires on that path.
                if (inEntity.getType_() != null && inEntity.getType_() != searchedDriverInfo.getType_())
                    SvrDriverTypeChangeRecord.record(handle, inEntity.getDriver_user_code_(), searchedDriverInfo.getType_(),
                            searchedDriverInfo.getCreate_time_(), inEntity.getType_());
                // 提交修改
                tx.commit();
            }
            // 交由插件处理司机信息修改后的后续操作
            PluginFactory.getPlugin(this, Plugin_SvrDriverInfoModify.class)
                    .ifPresent(i -> i.SvrDriverInfo_modify(handle, bodyIn, inEntity, searchedDriverInfo, isSkip_enterprise_validation_));
        }
        // The result is a single-record DataSet with state 1. Per-item failures surface as
        // exceptions, not in this result.
        return new DataSet().append().setState(1);
    }

    /**
     * Rejects a null item or a missing driver code, and rewrites contact and identity numbers on
     * the item itself so that process stores the cleaned values.
     */
    @Override
    protected void validateBodyIn(DriverBaseHeadInEntity body) throws DataValidateException {
        if (body == null) {
            throw new DataValidateException(Lang.as("传入的司机信息不能为空!"));
        }
        DataValidateException.stopRun(Lang.as("司机用户代码不允许为空"), Utils.isEmpty(body.getDriver_user_code_()));

        if (!Utils.isEmpty(body.getPhone_num_())) {
            // All whitespace is removed, not only at the ends, before the length check. For
            // example, "123 4567 8901" becomes "12345678901", which has 11 characters and passes,
            // while a 12-character result fails.
            String phone = body.getPhone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("手机号不允许超过11位"), phone.length() > 11);
            body.setPhone_num_(phone);
        }

        if (!Utils.isEmpty(body.getBank_phone_num_())) {
            String bankPhone = body.getBank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("银行卡预留手机号不允许超过11位"), bankPhone.length() > 11);
            body.setBank_phone_num_(bankPhone);
        }

        if (!Utils.isEmpty(body.getDesignated_bank_phone_num_())) {
            String designatedBankPhone = body.getDesignated_bank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("指定收款人银行卡预留手机号不允许超过11位"), designatedBankPhone.length() > 11);
            body.setDesignated_bank_phone_num_(designatedBankPhone);
        }
        if (!Utils.isEmpty(body.getIdentity_card_())) {
            // Identity numbers are only trimmed at the ends. Inner spaces remain and count toward
            // the 18-character limit.
            String identityCard = body.getIdentity_card_().trim();
            DataValidateException.stopRun(Lang.as("司机身份证号不允许超过18位"), identityCard.length() > 18);
            body.setIdentity_card_(identityCard);
        }

        if (!Utils.isEmpty(body.getDesignated_identity_card_())) {
            String designatedIdentityCard = body.getDesignated_identity_card_().trim();
            DataValidateException.stopRun(Lang.as("指定收款人身份证号不允许超过18位"), designatedIdentityCard.length() > 18);
            body.setDesignated_identity_card_(designatedIdentityCard);
        }

    }

}

/*
 * Service that creates a fleet-captain record from a CaptainBaseHeadInEntity. validateHeadIn
 * strips and bounds the phone, bank phone and ID card, and requires a name and a phone. process
 * checks the corp, rejects a duplicate phone or captain code, generates a code when none is given,
 * and remaps the supplier code for synced input. It then inserts the row and, for non-synced
 * input, adds a resource authorization inside one transaction. After commit, an optional
 * Plugin_SvrCarCaptainAppend_process hook receives the input and the EntityOne, and the row's
 * dataset is returned marked ok. doAppend calls process directly with a null body list and returns
 * true.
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
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.CaptainBaseHeadInEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.ScmServices;
import site.obvoro.fpl.api.captain.ApiCarCaptainAppend;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Description(value = "新增车队长信息")
public class SvrCarCaptainAppend
        extends
        CustomEntityService<CaptainBaseHeadInEntity, CustomEntity, CustomEntity, CustomEntity>
        implements
        ApiCarCaptainAppend {

    /**
     * Its validate call on the current corp is the first step of process.
     */
    @Autowired
    private OurInfoList ourInfoList;

    public boolean doAppend(IHandle handle, CaptainBaseHeadInEntity headIn) throws DataException {
        // process never reads bodyIn, so the null body list is harmless.
        process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, CaptainBaseHeadInEntity headIn, List<CustomEntity> bodyIn)
            throws DataException {
        // Runs before any lookup, so a failure here stops the append before any database work.
        ourInfoList.validate(handle.getCorpNo());

        // 监听 process Captain
        Optional<Plugin_SvrCarCaptainAppend_process> pluginsOne = PluginFactory.getPlugin(handle,
                Plugin_SvrCarCaptainAppend_process.class);

        // 判断手机号是否重复
        EntityMany.open(handle, CarCaptainInfoEntity.class,
                (SqlWhere cdn) -> cdn.eq("captain_phone_", headIn.getCaptain_phone_()))
                .isPresentThrow(() -> new DataQueryException(Lang.as("手机号 %s 已存在，不允许重复添加"), headIn.getCaptain_phone_()));

        // 自动生成 车队长编号
        if (Utils.isEmpty(headIn.getCaptain_user_code_())) {
            headIn.setCaptain_user_code_(SvrCarCaptain.createCaptainUserCode(handle));
        }

        // The same captainOne serves three purposes: the duplicate check here, orElseInsert in the
        // transaction, and the returned dataset.
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                headIn.getCaptain_user_code_());
        if (captainOne.isPresent()) {
            throw new DataValidateException(
                    String.format(Lang.as("车队长编号 %s 已存在，不允许重复添加"), headIn.getCaptain_user_code_()));
        }

        // 同步过来的数据需要自动匹配正确的 供应商代码
        if (headIn.isSync_data_().orElse(false) && !Utils.isEmpty(headIn.getSync_source_corp_()) && !Utils.isEmpty(headIn.getSup_code_())) {

            DataSet oldSupSet = ScmServices.TAppSupInfo.Download.callRemote(
                    new RemoteToken(handle, headIn.getSync_source_corp_()),
                    DataRow.of("Code_", headIn.getSup_code_())).dataOut();

            if (!oldSupSet.eof()) {
                DataSet newSupSet = ScmServices.TAppSupInfo.getSupAsShortName.callLocal(handle,
                        DataRow.of("ShortName_", oldSupSet.getString("ShortName_"))).dataOut();
                if (newSupSet.eof()) {
                    headIn.setSup_code_("");
                } else {
                    headIn.setSup_code_(newSupSet.getString("Code_"));
                }
            }
        }

        // 加入数据库
        try (Transaction tx = new Transaction(handle)) {
            captainOne.orElseInsert(item -> {
                item.setCaptain_user_code_(headIn.getCaptain_user_code_()); // 车队长标识
                // The name is trimmed on save, while validateHeadIn only checks that it is
                // non-empty.
                item.setCaptain_name_(headIn.getCaptain_name_().trim()); // 车队长姓名
                item.setCaptain_phone_(headIn.getCaptain_phone_()); // 联系电话

                // Each optional field is copied only when it is non-empty or non-null, so absent
                // input leaves the entity's own value in place.
                if (!Utils.isEmpty(headIn.getIdentity_card_()))
                    item.setIdentity_card_(headIn.getIdentity_card_());
                if (!Utils.isEmpty(headIn.getIdentity_address_()))
                    item.setIdentity_address_(headIn.getIdentity_address_());
                if (headIn.getValid_start_() != null)
                    item.setValid_start_(headIn.getValid_start_());
                if (headIn.getValid_end_() != null)
                    item.setValid_end_(headIn.getValid_end_());
                if (!Utils.isEmpty(headIn.getBank_card_()))
                    item.setBank_card_(headIn.getBank_card_());
                if (!Utils.isEmpty(headIn.getBank_cnaps_()))
                    item.setBank_cnaps_(headIn.getBank_cnaps_());
                if (!Utils.isEmpty(headIn.getBank_area1_()))
                    item.setBank_area1_(headIn.getBank_area1_());
                if (!Utils.isEmpty(headIn.getBank_area2_()))
                    item.setBank_area2_(headIn.getBank_area2_());
                if (!Utils.isEmpty(headIn.getBank_name_()))
                    item.setBank_name_(headIn.getBank_name_());
                if (!Utils.isEmpty(headIn.getBank_gateways_()))
                    item.setBank_gateways_(headIn.getBank_gateways_());
                if (!Utils.isEmpty(headIn.getBank_phone_()))
                    item.setBank_phone_(headIn.getBank_phone_());
                if (headIn.getRegister_time_() != null)
                    item.setRegister_time_(headIn.getRegister_time_());
                if (!Utils.isEmpty(headIn.getSup_code_()))
                    item.setSup_code_(headIn.getSup_code_());
                if (!Utils.isEmpty(headIn.getRemark_()))
                    item.setRemark_(headIn.getRemark_());

                // A null register status defaults to 未认证 and a null payment type to 个人收款; the
                // captain status is always set to 生效.
                item.setRegister_status_(
                        headIn.getRegister_status_() == null ? CarCaptainInfoEntity.RegisterStatus.未认证 : headIn.getRegister_status_());
                item.setPayment_type_(headIn.getPayment_type_() == null ? CarCaptainInfoEntity.PaymentType.个人收款 : headIn.getPayment_type_());
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效); // 车队长状态

                // Optional inputs fall back to the ordinals of 普通车队长 and 电子钱包, and the invoice
                // flag falls back to false.
                item.setCaptain_type_(headIn.getCaptain_type_().orElse(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()));
                item.setPayment_method_(headIn.getPayment_method_().orElse(CarCaptainInfoEntity.PaymentMethod.电子钱包.ordinal()));
                item.setIs_invoice_apply_(headIn.isIs_invoice_apply_().orElse(false));
            });

            // 同步过来的数据不需要在这里授权
            if (headIn.isSync_data_().isEmpty() || !headIn.isSync_data_().get()) {
                // 新增车队长时同步授权
                ServiceSign authAppendSvr = FplServices.SvrCaptainResourceAuth.append.callLocal(handle,
                        DataRow.of("captain_user_code_", headIn.getCaptain_user_code_()));
                if (authAppendSvr.isFail())
                    throw new DataQueryException(Lang.as("车队长授权失败 %s"), authAppendSvr.message());
            }

            tx.commit();
        }

        // 处理数据
        if (pluginsOne.isPresent())
            pluginsOne.get().process_sync(handle, headIn, captainOne);
        // Returns captainOne's dataset, which holds the inserted row, flagged ok.
        return captainOne.dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(CaptainBaseHeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("车队长新增参数不允许为空"), head == null);
        DataValidateException.stopRun(Lang.as("车队长姓名不允许为空"), Utils.isEmpty(head.getCaptain_name_()));
        DataValidateException.stopRun(Lang.as("车队长手机号不允许为空"), Utils.isEmpty(head.getCaptain_phone_()));

        if (!Utils.isEmpty(head.getCaptain_phone_())) {
            // All whitespace is removed before the length check, so "138 0013 8000" becomes eleven
            // digits and passes; the cleaned value is written back for process to check and store.
            String phone = head.getCaptain_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("手机号不允许超过11位"), phone.length() > 11);
            head.setCaptain_phone_(phone);
        }

        if (!Utils.isEmpty(head.getBank_phone_())) {
            var bankPhone = head.getBank_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun(Lang.as("银行卡绑定手机号不允许超过11位"), bankPhone.length() > 11);
            head.setBank_phone_(bankPhone);
        }

        if (!Utils.isEmpty(head.getIdentity_card_())) {
            // The ID card is only trimmed, so inner spaces remain and count toward the
            // 18-character limit.
            var idCard = head.getIdentity_card_().trim();
            DataValidateException.stopRun(Lang.as("车队长身份证号不允许超过18位"), idCard.length() > 18);
            head.setIdentity_card_(idCard);
        }
    }

    /**
     * Hook found through PluginFactory; process calls it after commit with the input and the
     * opened EntityOne.
     */
    public interface Plugin_SvrCarCaptainAppend_process extends Plugin {

        void process_sync(IHandle handle, CaptainBaseHeadInEntity headIn, EntityOne<CarCaptainInfoEntity> captainOne);

    }

}

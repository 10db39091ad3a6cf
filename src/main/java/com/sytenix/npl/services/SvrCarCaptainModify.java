/*
 * Updates an existing fleet-captain record from a partially filled input entity, where an empty or
 * absent input field keeps the stored value. When the input is flagged as synced from another
 * corp, process first maps its supplier code into this system. It then loads the captain, rejects
 * an identity card already used by another record, and overwrites the chosen fields. Next it moves
 * the captain link between the old and new fleet records. Finally it hands the captain's previous
 * name and phone to an optional plugin. validateHeadIn normalizes the phone and card values on the
 * same head object that process later reads.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.CaptainBaseHeadInEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.ScmServices;

@Component
@Scope("prototype")
@Description("修改车队长信息")
public class SvrCarCaptainModify
	extends CustomEntityService<CaptainBaseHeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    /**
     * Receives the updated input plus the captain's previous name and phone, each present only
     * when the input changed that value.
     */
    public interface Plugin_SvrCarCaptainModify_process extends Plugin {
        void process_sync(IHandle handle, CaptainBaseHeadInEntity callBackEntity, Optional<String> oldCapTainName,
                Optional<String> oldCapTainPhone);
    }

    /**
     * Passes null as the body because process never reads bodyIn; returns true whenever process
     * completes without throwing.
     */
    public boolean doModify(IHandle handle, CaptainBaseHeadInEntity captainBaseHeadInEntity) throws DataException {
	process(handle, captainBaseHeadInEntity, null);
	return true;
    }

    @Override
    protected DataSet process(IHandle handle, CaptainBaseHeadInEntity headIn, List<CustomEntity> bodyIn)
	    throws DataException {
        // Looked up first but only invoked after every database write below has succeeded.
        Optional<Plugin_SvrCarCaptainModify_process> pluginsOne = PluginFactory.getPlugin(handle,
                Plugin_SvrCarCaptainModify_process.class);

        /* 进行渠道+客户代码 转换自己系统的值 */
        if (headIn.isSync_data_().orElse(false) && !Utils.isEmpty(headIn.getSync_source_corp_())
                && !Utils.isEmpty(headIn.getSup_code_())) {

            // The supplier is fetched by code from the source corp, and its short name is then
            // looked up locally; a local match replaces sup_code_ with the local code, no match
            // sets it to empty so the update below leaves the stored supplier unchanged, and an
            // empty remote result keeps the incoming code untouched.
            DataSet oldSupSet = ScmServices.TAppSupInfo.Download
                    .callRemote(new RemoteToken(handle, headIn.getSync_source_corp_()),
                            DataRow.of("Code_", headIn.getSup_code_()))
                    .dataOut();
            /* 查出了老渠道客户 */
            if (!oldSupSet.eof()) {
                DataSet newSupSet = ScmServices.TAppSupInfo.getSupAsShortName
                        .callLocal(handle, DataRow.of("ShortName_", oldSupSet.getString("ShortName_")))
                        .dataOut();

                if (newSupSet.eof()) {
                    headIn.setSup_code_("");
                } else {
                    headIn.setSup_code_(newSupSet.getString("Code_"));
                }
            }

        }

        /* 查询旧的车长的信息 */
        EntityOne<CarCaptainInfoEntity> captain = EntityOne
                .open(handle, CarCaptainInfoEntity.class, headIn.getCaptain_user_code_())
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到车队长 %s 信息"), headIn.getCaptain_user_code_()));

        /* 如果这次修改身份证发生了改变。那么检验是否已存在身份证 */
        if (!(Utils.isEmpty(headIn.getIdentity_card_()))) {
            // The duplicate query runs only when the card differs from the stored one, so
            // resubmitting a captain's own unchanged card never collides with its own row; any
            // existing row holding the new card aborts before anything is written.
            if (!(headIn.getIdentity_card_().equals(captain.get().getIdentity_card_()))) {
                EntityMany.open(handle, CarCaptainInfoEntity.class,
                        where -> where.eq("identity_card_", headIn.getIdentity_card_()))
                        .isPresentThrow(() -> new DataValidateException(
                                String.format(Lang.as("身份证 %s 已存在，不允许重复添加"), headIn.getIdentity_card_())));
            }
        }

        /* 是否需要处理三方联动消息 */
        Optional<String> oldCapTainName = !Utils.isEmpty(headIn.getCaptain_name_())
                && !(captain.get().getCaptain_name_().equals(headIn.getCaptain_name_()))
                ? Optional.of(captain.get().getCaptain_name_())
                : Optional.empty();

        // Like the name above, the Optional holds the stored value only when the input is
        // non-empty and different, e.g. stored "A" with input "B" gives Optional.of("A"), while
        // input "A" or empty gives Optional.empty().
        Optional<String> oldCapTainPhone = !Utils.isEmpty(headIn.getCaptain_phone_())
                && !(captain.get().getCaptain_phone_().equals(headIn.getCaptain_phone_()))
                ? Optional.of(captain.get().getCaptain_phone_())
                : Optional.empty();

        /* 记录旧的车队 */
        String oldFleetCode = captain.get().getFleet_num_code_().orElse("");

        // Every field except the fleet code is copied only when supplied, so this service cannot
        // clear them; the fleet code is always overwritten, so omitting it detaches the captain,
        // which is why oldFleetCode was captured before this update.
        captain.update(item -> {
            if (!(Utils.isEmpty(headIn.getCaptain_name_()))) {
                item.setCaptain_name_(headIn.getCaptain_name_());
            }

            if (!(Utils.isEmpty(headIn.getCaptain_phone_()))) {
                item.setCaptain_phone_(headIn.getCaptain_phone_());
            }

            if (!(Utils.isEmpty(headIn.getIdentity_card_()))) {
                item.setIdentity_card_(headIn.getIdentity_card_());
            }

            if (!(Utils.isEmpty(headIn.getIdentity_address_()))) {
                item.setIdentity_address_(headIn.getIdentity_address_());
            }

            if (headIn.getValid_start_() != null) {
                item.setValid_start_(headIn.getValid_start_());
            }

            if (headIn.getValid_end_() != null) {
                item.setValid_end_(headIn.getValid_end_());
            }

            if (!(Utils.isEmpty(headIn.getBank_card_()))) {
                item.setBank_card_(headIn.getBank_card_());
            }

            if (!(Utils.isEmpty(headIn.getBank_cnaps_()))) {
                item.setBank_cnaps_(headIn.getBank_cnaps_());
            }

            if (!(Utils.isEmpty(headIn.getBank_area1_()))) {
                item.setBank_area1_(headIn.getBank_area1_());
            }

            if (!(Utils.isEmpty(headIn.getBank_area2_()))) {
                item.setBank_area2_(headIn.getBank_area2_());
            }

            if (!(Utils.isEmpty(headIn.getBank_name_()))) {
                item.setBank_name_(headIn.getBank_name_());
            }

            if (!(Utils.isEmpty(headIn.getBank_gateways_()))) {
                item.setBank_gateways_(headIn.getBank_gateways_());
            }

            if (!(Utils.isEmpty(headIn.getBank_phone_()))) {
                item.setBank_phone_(headIn.getBank_phone_());
            }

            if (headIn.getRegister_time_() != null) {
                item.setRegister_time_(headIn.getRegister_time_());
            }

            if (!(Utils.isEmpty(headIn.getSup_code_()))) {
                item.setSup_code_(headIn.getSup_code_());
            }

            if (!(Utils.isEmpty(headIn.getRemark_()))) {
                item.setRemark_(headIn.getRemark_());
            }

            if (headIn.getRegister_status_() != null) {
                item.setRegister_status_(headIn.getRegister_status_());
            }

            if (headIn.getPayment_type_() != null) {
                item.setPayment_type_(headIn.getPayment_type_());
            }

            if (headIn.getCaptain_status_() != null) {
                item.setCaptain_status_(headIn.getCaptain_status_());
            }

            // These getters return Optional, so presence rather than null decides whether the
            // stored value is replaced.
            if (headIn.getCaptain_type_().isPresent()) {
                item.setCaptain_type_(headIn.getCaptain_type_().get());
            }

            if (headIn.getPayment_method_().isPresent()) {
                item.setPayment_method_(headIn.getPayment_method_().get());
            }

            if (headIn.isIs_invoice_apply_().isPresent()) {
                item.setIs_invoice_apply_(headIn.isIs_invoice_apply_().get());
            }

            /* 修改的时候允许置空 */
            item.setFleet_num_code_(headIn.getFleet_num_code_());
        });

        /* 车队释放 */
        if (!Utils.isEmpty(oldFleetCode) && !oldFleetCode.equals(headIn.getFleet_num_code_())) {
            // The old fleet is cleared only if it still points at this captain; e.g. moving from
            // F1 to F2 clears F1 when F1's captain is this user, but leaves F1 alone if another
            // captain already took it.
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class, oldFleetCode);
            if (deptOne.isPresent() && deptOne.get().getCaptain_user_code_().orElse("")
                    .equals(headIn.getCaptain_user_code_())) {
                deptOne.update(item -> item.setCaptain_user_code_(""));
            }
        }

        /* 如果更新的车队，对应的车队无车队长。那么进行补充 */
        if (!Utils.isEmpty(headIn.getFleet_num_code_())) {
            // Runs even when the fleet did not change, so an unchanged fleet that has lost its
            // captain link gets it back.
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class,
                    headIn.getFleet_num_code_());
            // Only a vacant fleet is filled, so a fleet already led by another captain keeps that
            // captain.
            if (deptOne.isPresent() && deptOne.get().getCaptain_user_code_().isEmpty()) {
                deptOne.update(item -> item.setCaptain_user_code_(headIn.getCaptain_user_code_()));
            }
        }

        if (pluginsOne.isPresent()) {
            pluginsOne.get().process_sync(handle, headIn, oldCapTainName, oldCapTainPhone);
        }

	// Returns the captain's dataset, which reflects the values written above, marked successful.
	return captain.dataSet().setOk();
    }

    /**
     * Normalizes values in place so process sees them, e.g. a captain phone "123 4567 8901" loses
     * all inner whitespace to become the 11-character "12345678901" and passes, whereas the
     * identity card only has leading and trailing spaces trimmed before its 18-character limit is
     * checked.
     */
    @Override
    protected void validateHeadIn(CaptainBaseHeadInEntity head) throws DataValidateException {
	DataValidateException.stopRun(Lang.as("车队长修改参数不允许为空"), head == null);
	DataValidateException.stopRun(Lang.as("车队长账号不允许为空"), Utils.isEmpty(head.getCaptain_user_code_()));

	if (!Utils.isEmpty(head.getCaptain_phone_())) {
	    String phone = head.getCaptain_phone_().replaceAll("\\s+", "");
	    DataValidateException.stopRun(Lang.as("手机号不允许超过11位"), phone.length() > 11);
	    head.setCaptain_phone_(phone);
	}

	if (!Utils.isEmpty(head.getBank_phone_())) {
	    String phone = head.getBank_phone_().replaceAll("\\s+", "");
	    DataValidateException.stopRun(Lang.as("银行卡绑定手机号不允许超过11位"), phone.length() > 11);
	    head.setBank_phone_(phone);
	}
	if (!Utils.isEmpty(head.getIdentity_card_())) {
	    String idCard = head.getIdentity_card_().trim();
	    DataValidateException.stopRun(Lang.as("车队长身份证号不允许超过18位"), idCard.length() > 18);
	    head.setIdentity_card_(idCard);
	}

    }

}

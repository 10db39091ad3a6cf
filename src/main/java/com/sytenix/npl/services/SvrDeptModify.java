/*
 * Updates an existing department's name, disabled flag and remark together with its companion
 * fleet record, then moves the captain binding. process exits quietly when the department code is
 * unknown, but throws when the companion row is missing, before the transaction commits. The
 * previous captain and name are captured before the writes. The old captain is unbound only if
 * still tied to this department, the new one is bound only if free, and the old name is handed to
 * the optional plugin.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;

@Component
public class SvrDeptModify extends CustomEntityService<SvrDeptModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Discards the output data set, so a normal return is always true and failures arrive as
     * exceptions.
     */
    public boolean runProcess(IHandle handle, HeadInEntity headIn) throws DataException {
        process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        if (!Utils.isEmpty(headIn.captain_token_) && headIn.captain_token_.length() > 50)
            throw new DataValidateException(Lang.as("车队长令牌超出最大允许长度：50"));

        Optional<Plugin_SvrDeptModify_process> pluginsOne = PluginFactory.getPlugin(this, Plugin_SvrDeptModify_process.class);

        DataSet dataOut = new DataSet();
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, headIn.Code_);
        // An unknown code returns success with no rows, so callers cannot tell a no-op from an
        // update by the result.
        if (dept.isEmpty())
            return dataOut.setOk();
        // Captured before the update so the plugin can see the name being replaced.
        String oldName = dept.get().getName_();

        String oldCaptain = "";
        try (Transaction tx = new Transaction(handle)) {
            // Name and disabled flag are always overwritten; the remark changes only when
            // non-empty, so an empty remark keeps the stored one.
            dept.update(entity -> {
                entity.setName_(headIn.Name_);
                entity.setDisable_(headIn.Disable_);
                if (!Utils.isEmpty(headIn.Remark_))
                    entity.setRemark_(headIn.Remark_);
            });

            // Thrown inside the try before commit, so the department update above is not
            // committed.
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class, headIn.Code_)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("部门代码 %s 不存在"), headIn.Code_));
            // Read before the update overwrites it, so the old captain can be unbound afterwards.
            oldCaptain = deptOne.get().getCaptain_user_code_().orElse("");
            deptOne.update(item -> {
                item.setFleet_(headIn.fleet_);
                if (headIn.fleet_ && headIn.affiliated_type_ != null)
                    item.setAffiliatedType_(headIn.affiliated_type_);
                if (!Utils.isEmpty(headIn.contacts_))
                    item.setContacts_(headIn.contacts_);
                if (!Utils.isEmpty(headIn.phone_num_))
                    item.setPhoneNum_(headIn.phone_num_);
                // Token and captain are always overwritten, so omitting them clears the stored
                // values, while contacts and phone change only when given.
                item.setCaptain_token_(headIn.captain_token_);
                item.setCaptain_user_code_(headIn.captain_user_code_);
            });
            tx.commit();
        }

        /*
            如果长账号关联部门为当前部门则取消绑定
         */
        if (!Utils.isEmpty(oldCaptain) && !oldCaptain.equals(headIn.captain_user_code_)){
            // Example: old captain A bound to this department, new captain B. A's fleet code is
            // cleared here, and B is bound below only if B has none. If A has since been bound
            // elsewhere, A is left alone.
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                    new String[]{oldCaptain});
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_().orElse("").equals(headIn.Code_))
                captainOne.update(item -> item.setFleet_num_code_(""));
        }
        /*
            设置了车队长账号，同步更新绑定关系
         */
        if (!Utils.isEmpty(headIn.captain_user_code_)){
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                    new String[]{headIn.captain_user_code_});
            // When the same captain is resubmitted, the unbind step is skipped and this check
            // finds the fleet code already set, so nothing changes.
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_().isEmpty())
                captainOne.update(item -> item.setFleet_num_code_(headIn.Code_));
        }

        // Runs after commit and both binding steps, receiving the name as it was before the
        // update.
        if (pluginsOne.isPresent())
            pluginsOne.get().process_sync(handle, headIn, oldName);

        return dataOut.setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "部门代码", length = 28, nullable = false)
        public String Code_;
        @Column(name = "部门名称", length = 30, nullable = false)
        public String Name_;
        @Column(name = "上级部门代码", length = 28)
        String PCode_;
        @Column(name = "联系人", length = 20)
        String contacts_;
        @Column(name = "手机号", length = 20)
        String phone_num_;
        @Column(name = "停用否", length = 1, nullable = false)
        Boolean Disable_;
        @Column(name = "车队否", length = 1, nullable = false)
        public Boolean fleet_;
        @Column(name = "经营类型", length = 4)
        public Integer affiliated_type_;
        @Column(name = "备注", length = 100)
        public String Remark_;
        @Column(name = "车队长账号", length = 10)
        String captain_user_code_;
        @Column(name = "车队长令牌", length = 50)
        String captain_token_;
    }

    /**
     * Extension point called last in process with the input and the department's previous name.
     */
    public interface Plugin_SvrDeptModify_process extends Plugin {
        void process_sync(IHandle handle, HeadInEntity headIn, String oldName);
    }
}

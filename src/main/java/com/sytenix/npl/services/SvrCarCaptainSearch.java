/*
 * Searches fleet-captain records using optional filters, adding each condition only when its head
 * field is supplied: exact match for user code, identity card and the three enum statuses, and
 * partial matching for name and phone. A null head adds no conditions, so every record is
 * returned. The result is detached from storage and, unless resource authorization is explicitly
 * turned off, rows for captains the caller may not operate on are filtered out through
 * ResourceAuthUtils.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.utils.ResourceAuthUtils;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Description("车队长查询服务")
@Scope("prototype")
public class SvrCarCaptainSearch
        extends CustomEntityService<SvrCarCaptainSearch.HeadInEntity, EmptyEntity, CarCaptainInfoEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "车队长用户代码", length = 10)
        String captain_user_code_;

        @Column(name = "车队长姓名", length = 10)
        String captain_name_;

        @Column(name = "车队长手机号", length = 11)
        String captain_phone_;

        @Column(name = "身份证号", length = 18)
        String identity_card_;

        @Column(name = "车队长状态", length = 4)
        CarCaptainInfoEntity.CaptainStatus captain_status_;

        @Column(name = "认证状态", length = 4)
        CarCaptainInfoEntity.RegisterStatus register_status_;

        @Column(name = "车队长类型", length = 4)
        CarCaptainInfoEntity.CaptainType captain_type_;

        /**
         * Null counts as true, so callers must send false explicitly to skip the authorization
         * filter.
         */
        @Column(name = "资源授权查询", length = 4)
        Boolean isResourceAuth;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Conditions are built inside the lambda so that an absent filter contributes nothing to
        // the query.
        DataSet result = EntityQuery.findDataSet(handle, CarCaptainInfoEntity.class, where -> {
            if (headIn != null) {
                if (!Utils.isEmpty(headIn.captain_user_code_)) {
                    where.eq("captain_user_code_", headIn.captain_user_code_);
                }
                if (!Utils.isEmpty(headIn.captain_name_)) {
                    where.like("captain_name_", headIn.captain_name_, SqlWhere.LinkOptionEnum.All);
                }
                if (!Utils.isEmpty(headIn.captain_phone_)) {
                    where.like("captain_phone_", headIn.captain_phone_, SqlWhere.LinkOptionEnum.All);
                }
                if (!Utils.isEmpty(headIn.identity_card_)) {
                    where.eq("identity_card_", headIn.identity_card_);
                }
                if (headIn.captain_status_ != null) {
                    where.eq("captain_status_", headIn.captain_status_);
                }
                if (headIn.register_status_ != null) {
                    where.eq("register_status_", headIn.register_status_);
                }
                if (headIn.captain_type_ != null) {
                    where.eq("captain_type_", headIn.captain_type_);
                }
            }
        }).disableStorage();

        // Covers three cases: no head, flag unset, or flag true; only an explicit false returns
        // the raw query result.
        if (headIn == null || headIn.isResourceAuth == null || headIn.isResourceAuth) {
            // 拦截我不能操作的车队的信息
            ResourceAuthUtils.hookUnauthorizedCaptain(handle, result, "captain_user_code_");
        }
        return result.setOk();

    }

}

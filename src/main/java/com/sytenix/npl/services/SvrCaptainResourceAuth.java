/*
 * Reads and grants captain authorisations. list filters CaptainResourceAuthEntity rows by
 * whichever of user, captain and status are given. append sets one user's grant to 已授权, inserting
 * the row when none exists.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import site.obvoro.common.admin.entity.CaptainResourceAuthEntity;
import site.obvoro.common.admin.entity.CaptainResourceAuthEntity.CaptainResourceStatus;

/**
 * Captains granted to the corp's users (resource authorisation).
 */
@Component
public class SvrCaptainResourceAuth implements IService {

    @Description("查询车队长授权")
    public DataSet list(IHandle handle, DataRow headIn) {
        return EntityMany.open(handle, CaptainResourceAuthEntity.class, (SqlWhere where) -> {
            // Each filter is added only when present. With none given the lambda adds no
            // condition, and every row the entity query opens is returned.
            for (String field : new String[] { "user_code_", "captain_user_code_" }) {
                if (headIn.hasValue(field))
                    where.eq(field, headIn.getString(field));
            }
            if (headIn.hasValue("status_"))
                where.eq("status_", headIn.getInt("status_"));
        }).dataSet().disableStorage().setOk();
    }

    @Description("授权车队长给用户，用户默认为当前用户")
    @DataValidate(value = "captain_user_code_", name = "车队长编号", message = "%s 不能为空")
    public boolean append(IHandle handle, DataRow headIn) {
        // The user defaults to the signed-in user.
        String userCode = headIn.hasValue("user_code_") ? headIn.getString("user_code_") : handle.getUserCode();
        String captainUserCode = headIn.getString("captain_user_code_");
        // The row is opened by user and captain. A row that is found, whatever its status, is set
        // back to 已授权; otherwise one is inserted with the same status.
        EntityOne.open(handle, CaptainResourceAuthEntity.class, userCode, captainUserCode)
                .update(item -> item.setStatus_(CaptainResourceStatus.已授权.ordinal()))
                .orElseInsert(item -> {
                    item.setUser_code_(userCode);
                    item.setCaptain_user_code_(captainUserCode);
                    item.setStatus_(CaptainResourceStatus.已授权.ordinal());
                });
        // Returns true whenever the call completes.
        return true;
    }
}

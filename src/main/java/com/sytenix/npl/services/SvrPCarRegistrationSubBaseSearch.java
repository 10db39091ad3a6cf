/*
 * Returns the vehicle sub-records for one plate number, fetched from a remote car-registration
 * API, and keeps only the rows allowed for the given driver. process first calls the API with
 * car_num_. It then loads the driver's current bindings from p_driver_binding_record. Finally it
 * deletes each row whose corporation's group has business-center mode on, and each row that
 * matches no current binding of the driver.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.car.ApiPCarRegistrationSubBaseSearch;

@Description("车辆子表查询")
@Component
public class SvrPCarRegistrationSubBaseSearch extends CustomEntityService<SvrPCarRegistrationSubBaseSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "车牌号", length = 20, nullable = false)
        String car_num_;
        @Column(name = "用户代码", length = 20, nullable = false)
        String driver_user_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        ApiPCarRegistrationSubBaseSearch apiPCarRegistrationSubBaseSearch = DplServer.
                target(ApiPCarRegistrationSubBaseSearch.class);
        DataRow dataRow = DataRow.of("car_num_", headIn.car_num_);
        // A failed remote call becomes an exception carrying its message; an empty result is
        // returned at once, without querying bindings.
        DataSet dataOut = apiPCarRegistrationSubBaseSearch.execute(handle, dataRow.toDataSet());
        if (dataOut.isFail()) {
            throw new DataQueryException(Lang.as("查询车辆信息失败：%s"), dataOut.message());
        }
        if (dataOut.eof()) {
            return dataOut.setOk();
        }
        var sql = new MysqlQuery(handle);
        sql.add("select corp_no_,car_no_ from %s", "p_driver_binding_record");
        sql.addWhere()
                .eq("driver_user_code_",headIn.driver_user_code_)
                .eq("current_binding_",true)
                .build();
        sql.openReadonly();

        MyGroupCorpNo bean = Application.getBean(MyGroupCorpNo.class);
        EnableBusiCenterMode enableBean = Application.getBean(EnableBusiCenterMode.class);
        dataOut.first();
        // Worked case: a row (corp A, car 001) stays when A has no group number or its group's
        // mode is not "on", and the driver holds a current binding (A, 001). A row whose group
        // mode is "on" is deleted whatever the bindings.
        while (dataOut.fetch()) {
            String corpNo = dataOut.getString("corp_no_");
            String groupCorpNo = bean.getOtherValue(handle, corpNo);
            if (Utils.isEmpty(groupCorpNo) || !"on".equals(enableBean.getOtherValue(handle,groupCorpNo))){
                if (!sql.locate("corp_no_;car_no_",corpNo,dataOut.getString("car_no_"))) {
                    dataOut.delete();
                }
            } else {
                dataOut.delete();
                continue;
            }
        }
        return dataOut.setOk();
    }
}

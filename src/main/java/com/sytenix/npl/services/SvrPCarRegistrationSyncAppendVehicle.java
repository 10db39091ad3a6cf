/*
 * Copies one vehicle registration from an upstream corporation into the handle's corporation.
 * process translates the car type and fleet codes to the target corporation through SyncUtils and
 * clears the sync flag on the input. It then adds the record through the remote append API for
 * corporation "220701", or through the local SvrPCarRegistrationBaseAppend service otherwise.
 * Failures inside the sync, including codes with no match, are logged and answered with an empty
 * ok data set rather than an error.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.npl.utils.SyncUtils;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.car.ApiPCarRegistrationBaseAppend;

@Component
@Description("将车辆信息同步插入其他账套内")
public class SvrPCarRegistrationSyncAppendVehicle extends CustomEntityService<SvrPCarRegistrationSyncAppendVehicle.SubHeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    private static Logger log = LoggerFactory.getLogger(SvrPCarRegistrationSyncAppendVehicle.class);

    /**
     * Reuses the append service's header and adds the upstream corporation, which the code
     * translation needs.
     */
    @Strict(false)
    public static class SubHeadInEntity extends SvrPCarRegistrationBaseAppend.HeadInEntity {
        @Column(name = "上游账套", length = 20)
        public String old_corp_no_;
    }

    @Override
    protected DataSet process(IHandle handle, SubHeadInEntity headIn, List<EmptyEntity> bodyIns) throws DataException {
        /**
         * 上游账套
         */
        String oldCorpNo = headIn.old_corp_no_;
        SvrPCarRegistrationBaseAppend append = SpringBean.get(SvrPCarRegistrationBaseAppend.class);
        List<EmptyEntity> appnedBodyIn = new ArrayList<>();
        try {
            String carNum = headIn.getCar_num_();
            String carTypeCode = headIn.getCar_type_();
            String fleetNum = headIn.getFleet_num_();
            /**
             * 设置车辆类型
             */
            if (!Utils.isEmpty(carTypeCode)) {
                try {
                    // The type code is translated from oldCorpNo to the handle's corporation; if
                    // the lookup throws, this vehicle is skipped with an ok result.
                    carTypeCode = SyncUtils.getCategoryCode(handle, carTypeCode, CategoryEntity.CategoryType.车辆类型, oldCorpNo, handle.getCorpNo(), carNum);
                } catch (ServiceExecuteException | WorkingException e) {
                    log.error(Lang.as("同步车辆 {} {} ==> {}, 目标帐套未找到对应车辆类型 {} "), carNum, oldCorpNo, handle.getCorpNo(), carTypeCode);
                    /**
                     * 同步中遇到的不可解决的错误 一致返回ok
                     */
                    return new DataSet().setOk();
                }
            }
            /**
             * 设置车辆车队
             */
            if (!Utils.isEmpty(fleetNum)){
                try {
                    // A fleet lookup that fails with ServiceExecuteException also skips the
                    // vehicle; other exceptions reach the outer catch, which also returns ok.
                    fleetNum = com.sytenix.npl.utils.SyncUtils.getFleetCode(handle, fleetNum, oldCorpNo);
                } catch (ServiceExecuteException e) {
                    log.error(Lang.as("同步车辆 {} {} ==> {}, 目标帐套未找到对应车队 {} "), carNum, oldCorpNo, handle.getCorpNo(), fleetNum);
                    /**
                     * 同步中遇到的不可解决的错误 一致返回ok
                     */
                    return new DataSet().setOk();
                }
            }

            headIn.setCar_type_(carTypeCode);
            headIn.setFleet_num_(fleetNum);
            // The translated codes are written back into headIn, and enableSync is set to false on
            // the header handed to the append step.
            headIn.setEnableSync(false);

            //该账套通过现有API执行添加
            if("220701".equals(handle.getCorpNo())){
                DataRow row = new DataRow().loadFromEntity(headIn);
                // In this branch the row sent to the remote API carries the upstream corp_no_; a
                // failed call is only logged, and the method still returns ok.
                row.setValue("corp_no_",oldCorpNo);
                ApiPCarRegistrationBaseAppend apiPCarRegistrationBaseAppend = DplServer.target(ApiPCarRegistrationBaseAppend.class);
                DataSet svr = apiPCarRegistrationBaseAppend.execute(handle, row.toDataSet());
                if(svr.isFail()){
                    log.error(Lang.as("示例物流同步新增车辆失败：{}"), svr.message());
                }
            } else {
                // The local append runs with the same header object and an empty body list.
                append.runProcess(handle, headIn, appnedBodyIn);
            }
        } catch (Exception e) {
            // DataValidateException is swallowed without logging; any other exception is logged
            // with the header as JSON.
            if (!(e instanceof DataValidateException)) {
                log.error(Lang.as("{} 同步新增车辆失败，参数 {} {}"), handle.getCorpNo(), JsonTool.toJson(headIn), e.getMessage(), e);
            }
            return new DataSet().setOk();
        }
        return new DataSet().setOk();
    }
}

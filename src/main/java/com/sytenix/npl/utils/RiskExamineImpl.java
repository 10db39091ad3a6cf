/*
 * Declares risk-check hooks, each given a handle, that return a notes string for a car
 * registration and for a driver's information.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.IHandle;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;

/**
 * @fileName  RiskExamineImpl.java
 * @description: 风控检测接口
 **/
public interface RiskExamineImpl {
    String getCarDetectionNotes(IHandle handle, PCarRegistrationEntity registr);
    String getDriverDetectionNotes(IHandle handle, DriverInfoEntity info);
}

package com.sytenix.npl.entity;

/**
 * A driver's application state (申请状态), kept by ordinal; no caller names a state yet.
 */
public enum DriverDemandTypeEnum {
}

package com.sytenix.npl.entity;

/**
 * How a driver works for the corp; kept by ordinal, in the order of the driver list's tabs.
 */
public enum DriverTypeEnum {
    员工, 挂靠, 托管
}

package com.sytenix.npl.entity;

/**
 * Whether a driver is free for a new task (the driver's driver_status_, kept by ordinal).
 */
public enum DriverStatusTypeEnum {
    空闲, 任务中
}

/*
 * Two constants; declaration order fixes the values that ordinal() returns.
 */
package site.obvoro.common.car.entity.enums;

public enum SyncDataType {
    司机资料,
    车辆资料
}

/*
 * Five fixed constants; valueOf only accepts these exact Chinese names.
 */
package site.obvoro.common.car.entity.enums;

/**
 * 司机资质审核状态
 */
public enum DriverStatus {
    未认证, 待审核, 已认证, 已拒绝, 已停用

}

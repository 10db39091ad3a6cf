/*
 * Three constants; name() and toString() return the Chinese identifiers unchanged.
 */
package site.obvoro.common.car.entity.enums;

/**
 * 同步状态
 */
public enum SyncType {
    不同步, 同步, 托管;
}

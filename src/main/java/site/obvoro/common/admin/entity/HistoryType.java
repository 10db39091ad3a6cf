package site.obvoro.common.admin.entity;

/**
 * What a history (operation log) entry is about.
 */
public enum HistoryType {
    司机管理, 车辆管理, 导出日志
}

package site.obvoro.common.my.entity;

import cn.cerc.db.core.HistoryLoggerImpl;

import site.obvoro.common.admin.entity.HistoryType;

/**
 * The history logger of an entity, filing its changes under one history type.
 */
public class EntityHistoryLog implements HistoryLoggerImpl {
    private final HistoryType type;

    public EntityHistoryLog(HistoryType type) {
        this.type = type;
    }
}

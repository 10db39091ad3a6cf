// Stand-in for the summer framework's logger that an entity hands out (getHistoryLogger) for the changes of its @History fields.
package cn.cerc.db.core;

public interface HistoryLoggerImpl {
}

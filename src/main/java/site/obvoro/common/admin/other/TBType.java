package site.obvoro.common.admin.other;

/**
 * Document types (单别).
 */
public enum TBType {
    /** 调度单（收入） */
    TC,
    /** 费用报销单 */
    ER,
    /** 调整单 */
    TZ,
    /** 导入单（Excel 导入记录） */
    IM;

    /** The type of this name; null when there is none. */
    public static TBType of(String name) {
        for (TBType item : values()) {
            if (item.name().equals(name))
                return item;
        }
        return null;
    }
}

package site.obvoro.common.admin.other.excel;

/**
 * What became of one imported row: whether it went in, the UID of the record it made, and why (not).
 */
public class ImportResult {

    public enum ImportRowStatusEnum {
        成功, 失败
    }

    private final int uid;
    private final String message;
    private ImportRowStatusEnum status;

    public ImportResult(boolean ok, int uid, String message) {
        this(ok, uid, message, ok ? ImportRowStatusEnum.成功 : ImportRowStatusEnum.失败);
    }

    /** The message formatted with the arguments where there are any. */
    public ImportResult(boolean ok, int uid, String message, Object[] args) {
        this(ok, uid, args.length == 0 ? message : String.format(message, args));
    }

    public ImportResult(boolean ok, int uid, String message, ImportRowStatusEnum status) {
        this.uid = uid;
        this.message = message;
        this.status = ok ? status : ImportRowStatusEnum.失败;
    }

    /** Marks the row as failed. */
    public ImportResult fail() {
        this.status = ImportRowStatusEnum.失败;
        return this;
    }

    public boolean isOk() {
        return status == ImportRowStatusEnum.成功;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }

    public ImportRowStatusEnum getStatus() {
        return status;
    }
}

package site.obvoro.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * A job that cannot go on; the message, formatted with the arguments when given, tells the user why.
 */
public class WorkingException extends DataException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}

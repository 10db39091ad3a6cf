// Stand-in for the summer framework's error of data that a service looked for and did not find as expected.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}

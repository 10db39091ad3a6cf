// Stand-in for the summer framework's error of a user or corp that may not do what it asked.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class PassportCheckException extends DataException {
    private static final long serialVersionUID = 1L;

    public PassportCheckException(String message) {
        super(message);
    }
}

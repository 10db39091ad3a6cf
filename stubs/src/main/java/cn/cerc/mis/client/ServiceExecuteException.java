// Stand-in for the summer framework's error of a service call that failed.
package cn.cerc.mis.client;

import cn.cerc.db.core.DataException;

public class ServiceExecuteException extends DataException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}

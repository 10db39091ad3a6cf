package site.obvoro.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/**
 * The user of this code is not in the user list of the corp.
 */
public class UserNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format(Lang.as("用户 %s 不存在"), userCode));
    }
}

package site.obvoro.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.LocalSession;

/**
 * The handle of a call to another corp's server: the same user, working on the target corp.
 */
public class RemoteToken implements IHandle {
    private final ISession session;

    public RemoteToken(IHandle handle, String corpNo) {
        this.session = new LocalSession(corpNo, handle.getUserCode(), handle.getSession().getUserName());
    }

    @Override
    public ISession getSession() {
        return session;
    }
}

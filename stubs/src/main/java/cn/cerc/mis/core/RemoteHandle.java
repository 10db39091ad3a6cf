// Stand-in for the summer framework's handle of a call to another corp's server: the same user, on the target corp.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class RemoteHandle implements IHandle {
    private final ISession session;

    public RemoteHandle(IHandle handle, String corpNo) {
        this.session = new LocalSession(corpNo, handle.getUserCode(), handle.getSession().getUserName());
    }

    @Override
    public ISession getSession() {
        return session;
    }
}

// Stand-in for the summer framework's handle: what services and pages pass on to reach the session.
package cn.cerc.db.core;

public interface IHandle {
    ISession getSession();

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}

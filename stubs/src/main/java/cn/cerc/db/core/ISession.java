// Stand-in for the summer framework's session: who works (corp and user) and named values kept with them.
package cn.cerc.db.core;

public interface ISession {
    String getCorpNo();

    String getUserCode();

    String getUserName();

    Object getProperty(String key);

    void setProperty(String key, Object value);
}

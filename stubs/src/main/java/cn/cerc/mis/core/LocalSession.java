// Stand-in for sign-in: the session of the one corp and user that the settings name (app.corpNo, app.userCode).
package cn.cerc.mis.core;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class LocalSession implements ISession, IHandle {
    private final String corpNo;
    private final String userCode;
    private String userName;
    private final Map<String, Object> properties = new HashMap<>();

    public LocalSession(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
    }

    /** The session of the signed-in user of the settings. */
    public static LocalSession signedIn() {
        return new LocalSession(Application.getProperty("app.corpNo", ""), Application.getProperty("app.userCode", ""),
                Application.getProperty("app.userName", ""));
    }

    @Override
    public ISession getSession() {
        return this;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}

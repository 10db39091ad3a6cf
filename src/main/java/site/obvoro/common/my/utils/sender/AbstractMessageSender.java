package site.obvoro.common.my.utils.sender;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A notice to a user of the corp, kept among the user's messages (table my_message) when sent.
 */
public abstract class AbstractMessageSender {
    private final String userCode;
    private final String subject;
    private final String content;

    public AbstractMessageSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    /** The kind of message, kept with it. */
    protected abstract int getLevel();

    public void send(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "my_message");
        query.setMaximum(1);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("UserCode_", userCode);
        query.setValue("FromUser_", handle.getUserCode());
        query.setValue("Subject_", subject);
        query.setValue("Content_", content);
        query.setValue("Level_", getLevel());
        query.setValue("Status_", 0);
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}

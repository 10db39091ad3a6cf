// Stand-in for the summer framework's message properties: who sent a queue message (corp and user).
package cn.cerc.db.queue;

public class MessageProps {
    private final String corpNo;
    private final String userCode;

    public MessageProps(String corpNo, String userCode) {
        this.corpNo = corpNo;
        this.userCode = userCode;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getUserCode() {
        return userCode;
    }
}

/*
 * Sends a user message stored with level 0.
 */
package site.obvoro.common.my.utils.sender;

/**
 * An ordinary notice to a user.
 */
public class MVDefaultSender extends AbstractMessageSender {

    public MVDefaultSender(String userCode, String subject, String content) {
        super(userCode, subject, content);
    }

    @Override
    protected int getLevel() {
        // Saved as Level_ in my_message.
        return 0;
    }
}

// Stand-in for the summer framework's result message: whether a job succeeded, and what it says.
package cn.cerc.ui.page;

public class ResultMessage {
    private final boolean result;
    private final String message;

    public ResultMessage(boolean result, String message) {
        this.result = result;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

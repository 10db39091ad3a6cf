// Stand-in for the summer framework's error for a page method that does not exist; the host answers 404.
package cn.cerc.mis.core;

public class PageNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PageNotFoundException(String message) {
        super(message);
    }
}

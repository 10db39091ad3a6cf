// Stand-in for the summer framework's error of a service call that failed (unchecked: a queue's work and a service
// of no declared errors may raise it).
package cn.cerc.mis.client;

public class ServiceExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}

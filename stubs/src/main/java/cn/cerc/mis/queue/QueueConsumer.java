// Stand-in for the summer framework's queue consumer: a background thread for each queue bean, working its messages in order.
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class QueueConsumer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(QueueConsumer.class);
    private final AbstractObjectQueue<?> queue;

    private QueueConsumer(AbstractObjectQueue<?> queue) {
        this.queue = queue;
    }

    /** Starts one consumer for each queue bean of the context. */
    public static void startAll(ApplicationContext context) {
        for (AbstractObjectQueue<?> queue : context.getBeansOfType(AbstractObjectQueue.class).values()) {
            Thread thread = new Thread(new QueueConsumer(queue), queue.getId());
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (!queue.consume())
                    Thread.sleep(queue.getSleep());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // a message that cannot be read is dropped; a broken Redis connection is tried again
                log.error("{} consumer: {}", queue.getId(), e.getMessage(), e);
                try {
                    Thread.sleep(queue.getSleep());
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}

// Stand-in for the summer framework's lock shared by all processes: a Redis key held while the work runs.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private static final long HOLD_MILLIS = 60_000;
    private final String key;
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock:" + group + ":" + key;
    }

    /** Waits up to timeout milliseconds for the lock; flag says what the holder does. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Jedis redis = JedisFactory.getJedis()) {
            while (true) {
                if ("OK".equals(redis.set(key, flag, SetParams.setParams().nx().px(HOLD_MILLIS)))) {
                    locked = true;
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    message = String.format("%s 正在执行 %s，请稍后再试", key, redis.get(key));
                    return false;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message = e.getMessage();
            return false;
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (locked) {
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.del(key);
            }
            locked = false;
        }
    }
}

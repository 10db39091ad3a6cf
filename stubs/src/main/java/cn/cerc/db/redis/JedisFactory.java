// Stand-in for the summer framework's Redis access: a pool to the server of the settings redis.host / redis.port.
package cn.cerc.db.redis;

import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisFactory {
    private static JedisPool pool;

    /** A connection from the pool; close it to hand it back. */
    public static synchronized Jedis getJedis() {
        if (pool == null) {
            String host = Application.getProperty("redis.host", "127.0.0.1");
            int port = Integer.parseInt(Application.getProperty("redis.port", "6379"));
            pool = new JedisPool(new JedisPoolConfig(), host, port);
        }
        return pool.getResource();
    }
}

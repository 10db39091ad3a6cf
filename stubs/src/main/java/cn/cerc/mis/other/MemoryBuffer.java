// Stand-in for the summer framework's memory buffer: named values kept in a Redis hash, keyed by a buffer type and parts.
package cn.cerc.mis.other;

import redis.clients.jedis.Jedis;

import cn.cerc.db.redis.JedisFactory;

public class MemoryBuffer implements AutoCloseable {
    private static final long TIMEOUT_SECONDS = 24 * 3600;
    private final String key;

    public MemoryBuffer(Enum<?> bufferType, String... parts) {
        this.key = buildKey(bufferType, parts);
    }

    private static String buildKey(Enum<?> bufferType, String... parts) {
        return "buff:" + bufferType.name() + ":" + String.join(".", parts);
    }

    /** The key of an object kept in Redis for a class, a name and a version. */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return "obj:" + clazz.getName() + ":" + key + ":" + version;
    }

    public static void delete(Enum<?> bufferType, String... parts) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(buildKey(bufferType, parts));
        }
    }

    public String getString(String field) {
        try (Jedis redis = JedisFactory.getJedis()) {
            String value = redis.hget(key, field);
            return value == null ? "" : value;
        }
    }

    /** True when the field was set, even to empty text. */
    public boolean exists(String field) {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.hexists(key, field);
        }
    }

    public boolean hasValue(String field) {
        return !getString(field).isEmpty();
    }

    public MemoryBuffer setValue(String field, Object value) {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, field, value == null ? "" : value.toString());
            redis.expire(key, TIMEOUT_SECONDS);
        }
        return this;
    }

    public void clear() {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }
    }

    /** Values are written as they are set, so there is nothing left to write here. */
    @Override
    public void close() {
    }
}

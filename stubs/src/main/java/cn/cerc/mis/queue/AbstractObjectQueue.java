// Stand-in for the summer framework's object queue: messages of one data class in a Redis list named after the queue class.
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.LocalSession;
import redis.clients.jedis.Jedis;

/**
 * A message is a DataSet in its JSON form whose head holds the sender's corp_no_ and user_code_ and the
 * data in JSON (as an object or as text): {"head":{"corp_no_":"…","user_code_":"…","data":{…}}}.
 */
public abstract class AbstractObjectQueue<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractObjectQueue.class);

    public abstract Class<T> getClazz();

    /** Works one message under the sender's corp and user; false when it failed. */
    public abstract boolean execute(IHandle handle, T data, MessageProps props);

    /** Milliseconds the consumer waits before it looks again at an empty list. */
    public int getSleep() {
        return 1000;
    }

    /** The name of the Redis list. */
    public String getId() {
        return getClass().getSimpleName();
    }

    /** Adds a message of data, sent by the corp and user of the handle, for this program's consumer. */
    public void appendToLocal(IHandle handle, T data) {
        DataSet message = new DataSet();
        message.head().setValue("corp_no_", handle.getCorpNo()).setValue("user_code_", handle.getUserCode())
                .setValue("data", JsonTool.toJson(data));
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.rpush(getId(), message.json());
        }
    }

    /** Takes the first message of the list and works it; false when the list is empty. */
    boolean consume() {
        String text;
        try (Jedis jedis = JedisFactory.getJedis()) {
            text = jedis.lpop(getId());
        }
        if (text == null)
            return false;
        DataRow head = new DataSet().setJson(text).head();
        MessageProps props = new MessageProps(head.getString("corp_no_"), head.getString("user_code_"));
        IHandle handle = new LocalSession(props.getCorpNo(), props.getUserCode(), props.getUserCode());
        if (!execute(handle, JsonTool.fromJson(head.getString("data"), getClazz()), props))
            log.error("{} failed the message {}", getId(), text);
        return true;
    }
}

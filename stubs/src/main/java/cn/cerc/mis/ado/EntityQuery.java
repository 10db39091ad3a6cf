// Stand-in for the summer framework's entity queries: lookups of an entity's rows by key.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public class EntityQuery {

    /** A cache that reads each key's entity once, on first use. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}

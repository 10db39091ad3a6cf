// Stand-in for the summer framework's entity queries: lookups of an entity's rows by key.
package cn.cerc.mis.ado;

import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

public class EntityQuery {

    /** The rows of the entity's table matching the conditions (see EntityMany.open). */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        return EntityMany.open(handle, clazz, action).dataSet();
    }

    /** A cache that reads each key's entity once, on first use. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}

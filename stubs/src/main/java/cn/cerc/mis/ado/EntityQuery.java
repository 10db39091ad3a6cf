// Stand-in for the summer framework's entity queries: lookups of an entity's rows by key.
package cn.cerc.mis.ado;

import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityQuery {

    /** The rows matching the conditions, for reading, within the corp of the handle where the entity's key starts with the corp. */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return new MysqlQuery(handle).setSql(where.build()).openReadonly();
    }

    /** A cache that reads each key's entity once, on first use. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}

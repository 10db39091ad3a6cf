// Stand-in for the summer framework's multi-entity access: the rows of an entity's table that match conditions.
package cn.cerc.mis.ado;

import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> {
    private final MysqlQuery query;

    private EntityMany(MysqlQuery query) {
        this.query = query;
    }

    /** The rows matching the conditions, within the corp of the handle where the entity's key starts with the corp. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return new EntityMany<>(new MysqlQuery(handle).setSql(where.build()).open());
    }

    /** The rows as a data set whose changes are written back on post(). */
    public DataSet dataSet() {
        return query;
    }
}

// Stand-in for the summer framework's multi-entity access: the rows of an entity's table that match conditions.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final MysqlQuery query;

    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = query;
    }

    /** The rows matching the conditions, within the corp of the handle where the entity's key starts with the corp. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return new EntityMany<>(handle, clazz, new MysqlQuery(handle).setSql(where.build()).open());
    }

    public boolean isPresent() {
        return !query.isEmpty();
    }

    public boolean isEmpty() {
        return query.isEmpty();
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** Each row as an entity whose post() writes it back. */
    public void forEach(Consumer<T> action) {
        for (int i = 1; i <= query.size(); i++) {
            DataRow row = query.records().get(i - 1);
            T item = row.asEntity(clazz);
            int recNo = i;
            item.setPoster(() -> {
                item.onUpdatePost(handle);
                query.setRecNo(recNo);
                row.loadFromEntity(item);
                query.post();
            });
            action.accept(item);
        }
    }

    /** The rows as a data set whose changes are written back on post(). */
    public DataSet dataSet() {
        return query;
    }
}

// Stand-in for the summer framework's multi-entity access: the rows of an entity's table that match conditions.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> implements Iterable<T> {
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

    /** All the rows, within the corp of the handle where the entity's key starts with the corp. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz) {
        return open(handle, clazz, where -> {
        });
    }

    /** The rows of the entity's key values (@EntityKey), in order, after the corp that the handle gives. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        int first = key.corpNo() ? 1 : 0;
        return open(handle, clazz, where -> {
            for (int i = 0; i < values.length; i++)
                where.eq(key.fields()[first + i], values[i]);
        });
    }

    /** The rows of the statement given. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityMany<>(handle, clazz, new MysqlQuery(handle).setSql(sql).open());
    }

    public int size() {
        return query.size();
    }

    /** The entity of the row at index (from 0). */
    public T get(int index) {
        return items().get(index);
    }

    public Stream<T> stream() {
        return items().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return items().iterator();
    }

    /** Inserts a row filled by action (the corp from the handle when left empty). */
    public EntityMany<T> insert(Consumer<T> action) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T item = constructor.newInstance();
            action.accept(item);
            return insert(List.of(item));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Inserts the entities as new rows (the corp from the handle when left empty). */
    public EntityMany<T> insert(List<T> list) {
        try {
            for (T item : list) {
                EntityOne.fillCorp(handle, clazz, item);
                item.onInsertPost(handle);
                query.append().current().loadFromEntity(item);
                query.post();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    /** Writes back an entity of these rows. */
    public EntityMany<T> post(T item) {
        item.post();
        return this;
    }

    /** Changes each row through action and writes it. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        for (T item : this) {
            action.accept(item);
            item.post();
        }
        return this;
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
    @Override
    public void forEach(Consumer<? super T> action) {
        items().forEach(action);
    }

    private List<T> items() {
        List<T> items = new ArrayList<>();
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
            items.add(item);
        }
        return items;
    }

    /** The rows as a data set whose changes are written back on post(). */
    public DataSet dataSet() {
        return query;
    }
}

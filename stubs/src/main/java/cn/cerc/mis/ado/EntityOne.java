// Stand-in for the summer framework's single-entity access: at most one row of an entity's table, found by key or condition, then inserted, updated or read.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityOne<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final MysqlQuery query;
    private T entity;

    private EntityOne(IHandle handle, Class<T> clazz, SqlText sql) {
        this.handle = handle;
        this.clazz = clazz;
        this.query = new MysqlQuery(handle).setSql(sql).open();
        if (!query.eof())
            entity = attach(query.current().asEntity(clazz));
    }

    private T attach(T item) {
        item.setPoster(() -> {
            item.onUpdatePost(handle);
            save(item);
        });
        return item;
    }

    /** By the values of the entity's key (@EntityKey), in order, after the corp that the handle gives. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key == null)
            throw new IllegalArgumentException(clazz.getName() + " has no @EntityKey");
        int first = key.corpNo() ? 1 : 0;
        if (values.length > key.fields().length - first)
            throw new IllegalArgumentException("too many key values for " + clazz.getSimpleName());
        return open(handle, clazz, where -> {
            for (int i = 0; i < values.length; i++)
                where.eq(key.fields()[first + i], values[i]);
        });
    }

    /** By the statement given. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityOne<>(handle, clazz, sql);
    }

    /** By conditions, within the corp of the handle where the entity's key starts with the corp. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> action) {
        SqlWhere where = SqlWhere.create(handle, clazz);
        action.accept(where);
        return new EntityOne<>(handle, clazz, where.build());
    }

    public boolean isPresent() {
        return entity != null;
    }

    public boolean isEmpty() {
        return entity == null;
    }

    /** The entity found or inserted; null when there is none. */
    public T get() {
        return entity;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** The entity found; the supplier's exception when there is none. */
    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        return isEmptyThrow(supplier).get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** Inserts a new row filled by action when none was found (the corp from the handle when left empty); returns the entity. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return entity;
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T item = constructor.newInstance();
            action.accept(item);
            insert(item);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return entity;
    }

    private void insert(T item) throws ReflectiveOperationException {
        fillCorp(handle, clazz, item);
        item.onInsertPost(handle);
        query.append();
        save(item);
    }

    /** Gives a new entity the corp of the handle where its key starts with the corp and it has none. */
    static void fillCorp(IHandle handle, Class<?> clazz, Object item) throws ReflectiveOperationException {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        if (key != null && key.corpNo()) {
            Field corp = clazz.getDeclaredField(key.fields()[0]);
            corp.setAccessible(true);
            if (Utils.isEmpty((String) corp.get(item)))
                corp.set(item, handle.getCorpNo());
        }
    }

    /** Changes the row found through action and writes it; does nothing when there is none. */
    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent()) {
            action.accept(entity);
            entity.onUpdatePost(handle);
            save(entity);
        }
        return this;
    }

    /** Writes the entity: over the row found, else as a new row. */
    public EntityOne<T> post(T item) {
        if (isPresent()) {
            item.onUpdatePost(handle);
            save(item);
            return this;
        }
        try {
            insert(item);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return this;
    }

    private void save(T item) {
        if (query.current() == null)
            query.first();
        DataRow row = query.current();
        row.loadFromEntity(item);
        query.post();
        entity = attach(row.asEntity(clazz));
    }

    /** The row found (or inserted). */
    public DataRow current() {
        return query.current();
    }

    /** The row found (or inserted) as a data set whose changes are written back on post(). */
    public DataSet dataSet() {
        return query;
    }
}

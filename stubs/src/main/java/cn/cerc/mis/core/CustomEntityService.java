// Stand-in for the summer framework's entity service: the input head and body rows become entities, checked against their @Column, then process runs.
package cn.cerc.mis.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.client.ServiceSign;
import jakarta.persistence.Column;

public abstract class CustomEntityService<HeadIn, BodyIn, HeadOut, BodyOut> {
    private static final String EMPTY_ENTITY = "cn.cerc.mis.ado.EmptyEntity";

    /** Runs the service; a refused input or an exception gives a failed data set with the message. */
    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) {
        try {
            Class<?>[] types = entityTypes();
            // a part typed EmptyEntity, or the base CustomEntity, takes nothing
            boolean noHead = EMPTY_ENTITY.equals(types[0].getName()), noBody = EMPTY_ENTITY.equals(types[1].getName())
                    || types[1] == cn.cerc.mis.ado.CustomEntity.class;
            DataRow headRow = dataIn.head();
            List<DataRow> rows = dataIn.records();
            // one row sent as the other part (row.toDataSet(), or a sign called with a row) stands for the part the service takes
            if (noBody && !noHead && headRow.size() == 0 && rows.size() == 1)
                headRow = rows.get(0);
            if (noHead && !noBody && rows.isEmpty() && headRow.size() > 0)
                rows = List.of(headRow);
            HeadIn head = (HeadIn) toEntity(types[0], headRow);
            validateHeadIn(head);
            List<BodyIn> body = new ArrayList<>();
            if (!noBody) {
                for (DataRow row : rows) {
                    BodyIn item = (BodyIn) toEntity(types[1], row);
                    validateBodyIn(item);
                    body.add(item);
                }
            }
            DataSet dataOut = process(handle, head, body);
            return dataOut == null ? new DataSet().setOk() : dataOut;
        } catch (Exception e) {
            return ServiceSign.failed(e);
        }
    }

    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn) throws DataException;

    protected void validateHeadIn(HeadIn head) throws DataValidateException {
    }

    protected void validateBodyIn(BodyIn body) throws DataValidateException {
    }

    private Class<?>[] entityTypes() {
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType p && p.getRawType() == CustomEntityService.class))
            type = ((Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type)).getGenericSuperclass();
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        return new Class<?>[] { (Class<?>) args[0], (Class<?>) args[1] };
    }

    /** The row as an entity: required columns filled, texts within their length, and no unknown field unless @Strict(false). */
    public static <T> T toEntity(Class<T> clazz, DataRow row) throws DataValidateException {
        if (EMPTY_ENTITY.equals(clazz.getName()))
            return new DataRow().asEntity(clazz);
        List<Field> fields = DataRow.entityFields(clazz);
        Strict strict = clazz.getAnnotation(Strict.class);
        if (strict == null || strict.value()) {
            for (String name : row.fields().names()) {
                if (row.exists(name) && fields.stream().noneMatch(f -> f.getName().equals(name)))
                    throw new DataValidateException(String.format("不支持的字段：%s", name));
            }
        }
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            if (column == null)
                continue;
            String title = column.name().isEmpty() ? field.getName() : column.name();
            if (!column.nullable() && !row.hasValue(field.getName()))
                throw new DataValidateException(String.format("%s 不允许为空", title));
            // a length limits text; a number sent for a text field is not measured
            if (field.getType() == String.class && row.getValue(field.getName()) instanceof String text
                    && text.length() > column.length())
                throw new DataValidateException(String.format("%s 长度不能超过 %d", title, column.length()));
        }
        return row.asEntity(clazz);
    }
}

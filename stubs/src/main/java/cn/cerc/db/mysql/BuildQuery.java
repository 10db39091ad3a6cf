// Stand-in for the summer framework's query builder: filters collected first, then the select, its where and order opened as a MysqlQuery.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

public class BuildQuery {
    private final MysqlQuery query;
    private final List<String> items = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String orderText;

    public BuildQuery(IHandle handle) {
        this.query = new MysqlQuery(handle);
    }

    /** field = value */
    public BuildQuery byField(String field, Object value) {
        items.add(field + "=?");
        values.add(value);
        return this;
    }

    /** The text found anywhere in any of the fields. */
    public BuildQuery byLink(String[] fields, String text) {
        List<String> links = new ArrayList<>();
        for (String field : fields) {
            links.add(field + " like ?");
            values.add("%" + text + "%");
        }
        items.add("(" + String.join(" or ", links) + ")");
        return this;
    }

    /** A condition written by the caller, kept as it is. */
    public BuildQuery byParam(String text) {
        items.add("(" + text + ")");
        return this;
    }

    public BuildQuery add(String fmt, Object... args) {
        query.add(fmt, args);
        return this;
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public MysqlQuery open() {
        if (!items.isEmpty())
            query.sql().addValues("where " + String.join(" and ", items), values);
        if (orderText != null)
            query.add(orderText);
        return query.open();
    }
}

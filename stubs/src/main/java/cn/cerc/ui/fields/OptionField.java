// Stand-in for the summer framework's option field: a select of key and text pairs in a form, the text in a grid.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** One option per constant: the ordinal as key, the name as text. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    /** The options of the map, in its order: key and text. */
    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** The key of the value, which may be held as a key or as an option's text. */
    private String keyOf(String value) {
        for (var item : items.entrySet()) {
            if (item.getValue().equals(value))
                return item.getKey();
        }
        return value;
    }

    @Override
    protected String getText(DataRow record) {
        String key = keyOf(record.getString(getField()));
        return escape(items.getOrDefault(key, key));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String key = keyOf(row.getString(getField()));
        html.print("<select id=\"%s\" name=\"%s\"%s>", escape(getField()), escape(getField()),
                isReadonly() ? " disabled" : "");
        for (var item : items.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(key) ? " selected" : "", escape(item.getValue()));
        }
        html.print("</select>");
    }
}

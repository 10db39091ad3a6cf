// Stand-in for the summer framework's option field: a select of key and text pairs in a form, the text in a grid.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    protected final Map<String, String> items = new LinkedHashMap<>();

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

    /** One option: key and text. */
    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    /** The key of the form's value as a number, or def when it is not one. */
    public int getInt(int def) {
        try {
            return Integer.parseInt(keyOf(getString()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The key of the value, which may be held as a key or as an option's text. */
    protected String keyOf(String value) {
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
        // A read-only select is disabled, and a hidden input sends its value instead.
        html.print("<select id=\"%s\"%s>", escape(getField()),
                isReadonly() ? " disabled" : " name=\"" + escape(getField()) + "\"");
        for (var item : items.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(key) ? " selected" : "", escape(item.getValue()));
        }
        html.print("</select>");
        if (isReadonly())
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escape(getField()), escape(key));
    }
}

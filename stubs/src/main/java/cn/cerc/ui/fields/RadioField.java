// Stand-in for the summer framework's radio field: one radio button per option in a form, the option's text in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends OptionField {

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** One option per constant: the ordinal as key, the name as text. */
    public RadioField add(Enum<?>[] values) {
        copyValues(values);
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String key = keyOf(row.getString(getField()));
        for (var item : items.entrySet()) {
            html.print("<label><input type=\"radio\" name=\"%s\" value=\"%s\"%s%s>%s</label>", escape(getField()),
                    escape(item.getKey()), item.getKey().equals(key) ? " checked" : "", isReadonly() ? " disabled" : "",
                    escape(item.getValue()));
        }
    }
}

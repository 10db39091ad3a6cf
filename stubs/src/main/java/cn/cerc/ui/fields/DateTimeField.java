// Stand-in for the summer framework's date and time field: an input of type datetime-local in a form (read back as
// yyyy-MM-dd HH:mm:ss), the value as text in a grid.
package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public void readValue(DataRow row, Function<String, String> source) {
        String value = source.apply(getField());
        if (value == null)
            return;
        value = value.replace('T', ' ');
        row.setValue(getField(), value.length() == 16 ? value + ":00" : value);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"datetime-local\" step=\"1\" id=\"%s\" name=\"%s\" value=\"%s\"%s>",
                escape(getField()), escape(getField()), escape(row.getString(getField()).replace(' ', 'T')), inputAttrs());
    }
}

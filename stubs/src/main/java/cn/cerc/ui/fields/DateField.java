// Stand-in for the summer framework's date field: an input of type date in a form, the day (yyyy-MM-dd) in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** The day of a date or time value, "" when it has none. */
    private String day(DataRow row) {
        String value = row.getString(getField());
        return value.length() >= 10 && value.charAt(4) == '-' ? value.substring(0, 10) : value;
    }

    @Override
    protected String getText(DataRow record) {
        return escape(day(record));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"date\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(getField()), escape(getField()),
                escape(day(row)), inputAttrs());
    }
}

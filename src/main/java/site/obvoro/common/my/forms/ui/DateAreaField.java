package site.obvoro.common.my.forms.ui;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * A date range of a form: two inputs, the first and the last day, each held in its own field.
 */
public class DateAreaField extends AbstractField {
    private final String endField;
    private String pattern;

    public DateAreaField(UIComponent owner, String name, String startField, String endField) {
        super(owner, name, startField);
        this.endField = endField;
    }

    public String getStartField() {
        return getField();
    }

    public String getEndField() {
        return endField;
    }

    /** The form a date must be typed in, as a regular expression the browser checks. */
    public DateAreaField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    @Override
    public void readValue(DataRow row, Function<String, String> source) {
        for (String code : new String[] { getStartField(), endField }) {
            String value = source.apply(code);
            if (value != null)
                row.setValue(code, value);
        }
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        outputDate(html, row, getStartField());
        html.print(" ~ ");
        outputDate(html, row, endField);
    }

    private void outputDate(HtmlWriter html, DataRow row, String code) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s%s>", escape(code), escape(code),
                escape(row.getString(code)), pattern == null ? "" : " pattern=\"" + escape(pattern) + "\"", inputAttrs());
    }
}

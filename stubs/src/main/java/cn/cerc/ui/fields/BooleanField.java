// Stand-in for the summer framework's yes/no field: a checkbox in a form, 是 or 否 in a grid.
package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getText(DataRow record) {
        return record.getBoolean(getField()) ? "是" : "否";
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s>", escape(getField()),
                escape(getField()), row.getBoolean(getField()) ? " checked" : "", isReadonly() ? " disabled" : "");
    }

    /** A posted form without the box (empty text) sets false. */
    @Override
    public void readValue(DataRow row, Function<String, String> source) {
        String value = source.apply(getField());
        if (value != null)
            row.setValue(getField(), "true".equals(value) || "1".equals(value) || "on".equals(value));
    }
}

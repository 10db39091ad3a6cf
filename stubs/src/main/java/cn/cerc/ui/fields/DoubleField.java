// Stand-in for the summer framework's number field: a number input in a form, the value in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"number\" step=\"any\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", escape(getField()),
                escape(getField()), escape(row.getString(getField())), inputAttrs());
    }
}

// Stand-in for the summer framework's text area field: a textarea in a form, the text in a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<textarea id=\"%s\" name=\"%s\" rows=\"3\"%s>%s</textarea>", escape(getField()), escape(getField()),
                inputAttrs(), escape(row.getString(getField())));
    }
}

// Stand-in for the summer framework's upload field: a file input (id and name the field) holding no value of the
// record.
package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public void readValue(DataRow row, Function<String, String> source) {
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\"%s>", escape(getField()), escape(getField()),
                inputAttrs());
    }
}

// Stand-in for the summer framework's code and name field: the code (field) in a hidden input and its name
// (field + "_name") shown read-only; a click on the name opens the dialog (a page script function, see setDialog)
// that fills both.
package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public void readValue(DataRow row, Function<String, String> source) {
        super.readValue(row, source);
        String name = source.apply(getField() + "_name");
        if (name != null)
            row.setValue(getField() + "_name", name);
    }

    /** A read-only field still opens its dialog: the value can then be set only through it. */
    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String code = row.getString(getField());
        String name = row.hasValue(getField() + "_name") ? row.getString(getField() + "_name") : code;
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(getField()), escape(getField()),
                escape(code));
        html.print("<input type=\"text\" id=\"%s_name\" name=\"%s_name\" value=\"%s\"%s%s%s>", escape(getField()),
                escape(getField()), escape(name), isReadonly() ? "" : " readonly", dialogAttr(), inputAttrs());
    }
}

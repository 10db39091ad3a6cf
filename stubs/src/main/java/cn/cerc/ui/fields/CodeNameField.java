// Stand-in for the summer framework's code and name field: the code (field) in a hidden input and its name
// (field + "_name") shown read-only; a click on the name opens a dialog (a page script function) that fills both.
package cn.cerc.ui.fields;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String dialog;
    private String[] params = {};

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    /** A click calls dialog(field, params...), the function being one of the page's scripts. */
    public CodeNameField setDialog(String dialog, String[] params) {
        this.dialog = dialog;
        this.params = params;
        return this;
    }

    @Override
    public void readValue(DataRow row, Function<String, String> source) {
        super.readValue(row, source);
        String name = source.apply(getField() + "_name");
        if (name != null)
            row.setValue(getField() + "_name", name);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        if (dialog == null) {
            super.outputInput(html, row);
            return;
        }
        String code = row.getString(getField());
        String name = row.hasValue(getField() + "_name") ? row.getString(getField() + "_name") : code;
        String args = Arrays.stream(params).map(p -> ",'" + escape(p) + "'").collect(Collectors.joining());
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(getField()), escape(getField()),
                escape(code));
        html.print("<input type=\"text\" id=\"%s_name\" name=\"%s_name\" value=\"%s\"%s%s>", escape(getField()),
                escape(getField()), escape(name), isReadonly() ? ""
                        : String.format(" readonly onclick=\"%s('%s'%s)\"", escape(dialog), escape(getField()), args),
                inputAttrs());
    }
}

// Stand-in for the summer framework's text block of a server-rendered form: a text (or number) input, or a select of
// its map; the search text variant carries the search button (alone when it has no field).
package cn.cerc.ui.ssr.form;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;

public class FormStringField extends FormBlock {
    private final boolean searchButton;
    private String type = "text";
    private String dialog;
    private boolean readonly;

    FormStringField(String title, String field, boolean searchButton) {
        super(title, field);
        this.searchButton = searchButton;
    }

    FormStringField type(String type) {
        this.type = type;
        return this;
    }

    @Override
    public FormStringField field(String field) {
        super.field(field);
        return this;
    }

    @Override
    public FormStringField toMap(Map<String, String> items) {
        super.toMap(items);
        return this;
    }

    /** A click on the input calls dialog('field'), a function of the page's scripts that picks the value. */
    public FormStringField dialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    public FormStringField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    @Override
    public void output(HtmlWriter html, DataRow row, boolean required) {
        String value = row.getString(field());
        if (!title().isEmpty())
            html.print("<label for=\"%s\">%s</label>", escape(field()), escape(title()));
        if (!field().isEmpty() && map.isEmpty()) {
            html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"%s%s%s%s>", type, escape(field()),
                    escape(field()), escape(value), required ? " required" : "", readonly ? " readonly" : "",
                    dialog == null ? "" : String.format(" onclick=\"%s('%s')\"", escape(dialog), escape(field())),
                    searchButton ? " placeholder=\"查询条件\"" : "");
        } else if (!field().isEmpty()) {
            html.print("<select id=\"%s\" name=\"%s\">", escape(field()), escape(field()));
            for (var item : map.entrySet()) {
                html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", escape(item.getValue()));
            }
            html.print("</select>");
        }
        if (searchButton)
            html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
    }
}

// Stand-in for the summer framework's text block of a server-rendered form: a text input, or a select of its
// map; the search text variant carries the search button.
package cn.cerc.ui.ssr.form;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;

public class FormStringField extends FormBlock {
    private final boolean searchButton;

    FormStringField(String title, String field, boolean searchButton) {
        super(title, field);
        this.searchButton = searchButton;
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

    @Override
    public void output(HtmlWriter html, DataRow row, boolean required) {
        String value = row.getString(field());
        if (!title().isEmpty())
            html.print("<label for=\"%s\">%s</label>", escape(field()), escape(title()));
        if (map.isEmpty()) {
            html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s%s>", escape(field()), escape(field()),
                    escape(value), required ? " required" : "", searchButton ? " placeholder=\"查询条件\"" : "");
        } else {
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

// Stand-in for the summer framework's item of a card block: a title and the text of one field of the current
// record, on its own row or inline, optionally a link.
package cn.cerc.ui.ssr.block;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;

public class VuiBlockItem {
    private final String title;
    private final boolean row;
    private Function<DataRow, String> text;
    private Supplier<String> url;

    /** text gives the item's HTML for a record. */
    public VuiBlockItem(String title, boolean row, Function<DataRow, String> text) {
        this.title = title;
        this.row = row;
        this.text = text;
    }

    /** The item links to the address url gives, asked once for each record while it is current. */
    public VuiBlockItem url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    /** The value (a number) shows the text of that index in the list, or stays as it is outside it. */
    public VuiBlockItem toList(List<String> list) {
        Function<DataRow, String> value = this.text;
        this.text = row -> {
            String number = value.apply(row);
            int index = number.matches("\\d{1,9}") ? Integer.parseInt(number) : -1;
            return index < list.size() && index >= 0 ? escape(list.get(index)) : number;
        };
        return this;
    }

    /** As toList, the names of the constants. */
    public VuiBlockItem toList(Enum<?>[] values) {
        return toList(Arrays.stream(values).map(Enum::name).toList());
    }

    public void output(HtmlWriter html, DataRow record) {
        String value = text.apply(record);
        if (url != null)
            value = String.format("<a href=\"%s\">%s</a>", escape(url.get()), value.isEmpty() ? escape(title) : value);
        if (row)
            html.print("<div class=\"row\"><label>%s</label><span>%s</span></div>", escape(title), value);
        else
            html.print("<span class=\"item\">%s%s</span>", url != null || title.isEmpty() ? "" : escape(title) + "：", value);
    }
}

// Stand-in for the summer framework's column of a server-rendered grid: a title, a width and the HTML of its cell for
// a record, a link where its "url" callback gives one.
package cn.cerc.ui.ssr.grid;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.ViewDisplay;

public class GridBlock {
    private final String title;
    private final String field;
    private final int width;
    private final Function<DataRow, String> text;
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();
    private int display = ViewDisplay.默认显示.ordinal();

    /** text gives the cell's HTML for a record. */
    public GridBlock(String title, String field, int width, Function<DataRow, String> text) {
        this.title = title;
        this.field = field;
        this.width = width;
        this.text = text;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    public int width() {
        return width;
    }

    /** A ViewDisplay ordinal: shown, hidden, or shown and may be hidden. */
    public int display() {
        return display;
    }

    public GridBlock display(int display) {
        this.display = display;
        return this;
    }

    /** A function the column asks while a record is current: "url" gives the address of its cell's link. */
    public GridBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    public GridBlock url(Supplier<String> url) {
        return onCallback("url", url);
    }

    public void outputCell(HtmlWriter html, DataRow record) {
        Supplier<String> url = callbacks.get("url");
        if (url == null)
            html.print(text.apply(record));
        else
            html.print("<a href=\"%s\">%s</a>", escape(url.get()), text.apply(record));
    }
}

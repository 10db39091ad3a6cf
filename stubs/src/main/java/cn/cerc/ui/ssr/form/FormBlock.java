// Stand-in for the summer framework's block of a server-rendered form: a titled input bound to one field,
// offered as a select when it has a map of choices.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.ViewDisplay;

public abstract class FormBlock {
    private final String title;
    private String field;
    private int display = ViewDisplay.默认显示.ordinal();
    protected final Map<String, String> map = new LinkedHashMap<>();

    protected FormBlock(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    public FormBlock field(String field) {
        this.field = field;
        return this;
    }

    /** The fields whose inputs the block holds: its field, where it has one. */
    public List<String> fields() {
        return field == null || field.isEmpty() ? List.of() : List.of(field);
    }

    /** A ViewDisplay ordinal: shown, hidden until asked for, or shown and may be hidden. */
    public int display() {
        return display;
    }

    public FormBlock display(int display) {
        this.display = display;
        return this;
    }

    public FormBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    /** One item of the map: key and text. */
    public FormBlock toMap(String key, String text) {
        map.put(key, text);
        return this;
    }

    /** Writes the block's input holding the value of row; required when the form is strict. */
    public abstract void output(HtmlWriter html, DataRow row, boolean required);
}

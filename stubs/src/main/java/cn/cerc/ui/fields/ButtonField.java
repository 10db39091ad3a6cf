// Stand-in for the summer framework's button field: a submit button posting field=value (its id when it has no field).
package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String value;

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, "");
    }

    public ButtonField(UIComponent owner, String name, String field, String value) {
        super(owner, name, field);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The value the button posts. */
    public ButtonField setData(String value) {
        this.value = value;
        return this;
    }

    /** A button holds no value of the record. */
    @Override
    public void readValue(DataRow row, Function<String, String> source) {
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>",
                escape(getField() == null ? getId() : getField()), escape(value), escape(getName()));
    }
}

// Stand-in for the summer framework's <select> element: its options (value and text) with the selected one; a
// read-only select is disabled.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISelect extends UIElement<UISelect> {
    private final Map<String, String> options = new LinkedHashMap<>();
    private String selected;

    public UISelect(UIComponent owner) {
        super(owner, "select");
    }

    public UISelect setOptions(Map<String, String> options) {
        this.options.putAll(options);
        return this;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    public UISelect setReadonly(boolean readonly) {
        return setCssProperty("disabled", readonly ? "disabled" : null);
    }

    @Override
    protected void outputText(HtmlWriter html) {
        for (var item : options.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", escape(item.getKey()),
                    item.getKey().equals(selected) ? " selected" : "", escape(item.getValue()));
        }
    }
}

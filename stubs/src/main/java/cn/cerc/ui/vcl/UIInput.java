// Stand-in for the summer framework's <input> element: its type, name, value and whether it is read-only.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIElement<UIInput> {

    public UIInput(UIComponent owner) {
        super(owner, "input");
        setInputType("text");
    }

    public UIInput setInputType(String type) {
        return setCssProperty("type", type);
    }

    public UIInput setValue(String value) {
        return setCssProperty("value", value);
    }

    public UIInput setReadonly(boolean readonly) {
        return setCssProperty("readonly", readonly ? "readonly" : null);
    }
}

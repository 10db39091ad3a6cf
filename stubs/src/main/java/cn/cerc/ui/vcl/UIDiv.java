// Stand-in for the summer framework's <div> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIElement<UIDiv> {

    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner, "div");
    }
}

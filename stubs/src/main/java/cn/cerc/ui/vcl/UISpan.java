// Stand-in for the summer framework's <span> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIElement<UISpan> {

    public UISpan(UIComponent owner) {
        super(owner, "span");
    }
}

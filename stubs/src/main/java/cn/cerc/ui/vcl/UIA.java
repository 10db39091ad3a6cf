// Stand-in for the summer framework's <a> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIA extends UIElement<UIA> {

    public UIA(UIComponent owner) {
        super(owner, "a");
    }

    public UIA setHref(String href) {
        return setCssProperty("href", href);
    }
}

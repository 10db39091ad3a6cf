// Stand-in for the summer framework's <p> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIP extends UIElement<UIP> {

    public UIP(UIComponent owner) {
        super(owner, "p");
    }
}

// Stand-in for the summer framework's <img> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIElement<UIImage> {

    public UIImage(UIComponent owner) {
        super(owner, "img");
    }

    public UIImage setSrc(String src) {
        return setCssProperty("src", src);
    }
}

// Stand-in for the summer framework's link: an <a> to the given site, with its text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUrl extends UIElement<UIUrl> {

    public UIUrl(UIComponent owner) {
        super(owner, "a");
    }

    public UIUrl setSite(String site) {
        return setCssProperty("href", site);
    }
}

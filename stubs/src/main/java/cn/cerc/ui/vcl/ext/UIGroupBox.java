// Stand-in for the summer framework's group box: a <div class="groupBox"> holding its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIElement;

public class UIGroupBox extends UIElement<UIGroupBox> {

    public UIGroupBox(UIComponent owner) {
        super(owner, "div");
        setCssClass("groupBox");
    }
}

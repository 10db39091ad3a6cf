// Stand-in for the summer framework's text box: an input whose type may be another (a file, for instance).
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;

public class UITextBox extends UIInput {

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        setInputType(type);
        return this;
    }
}

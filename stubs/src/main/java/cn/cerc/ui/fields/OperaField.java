// Stand-in for the summer framework's operation column of a grid, whose cells the page writes (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setAlign("center");
    }
}

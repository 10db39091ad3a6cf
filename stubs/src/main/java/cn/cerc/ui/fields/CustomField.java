// Stand-in for the summer framework's custom column of a grid: no field of the record, its cells are what the page
// writes (createText).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom_", width);
    }
}

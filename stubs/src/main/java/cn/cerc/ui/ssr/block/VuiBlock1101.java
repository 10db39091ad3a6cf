// Stand-in for the summer framework's card block VuiBlock1101: one slot.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner, 1);
    }

    public VuiBlock1101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }
}

// Stand-in for the summer framework's card block VuiBlock2101: a line of 2 slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2101 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }
}

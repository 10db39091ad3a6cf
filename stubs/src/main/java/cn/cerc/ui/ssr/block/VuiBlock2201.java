// Stand-in for the summer framework's card block VuiBlock2201: a line of 2 slots whose widths may be set in proportion.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2201 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock2201 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }

    public VuiBlock2201 ratio(int slot0, int slot1) {
        super.ratio(slot0, slot1);
        return this;
    }
}

// Stand-in for the summer framework's card block VuiBlock310101: a line of 3 slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock310101 slot0(VuiBlockItem item) {
        slot(0, item);
        return this;
    }

    public VuiBlock310101 slot1(VuiBlockItem item) {
        slot(1, item);
        return this;
    }

    public VuiBlock310101 slot2(VuiBlockItem item) {
        slot(2, item);
        return this;
    }
}

// Stand-in for the summer framework's card block VuiBlock3101: a line of 3 slots, as VuiBlock310101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3101 extends VuiBlock310101 {

    public VuiBlock3101(UIComponent owner) {
        super(owner);
    }
}

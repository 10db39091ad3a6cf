// Stand-in for the summer framework's card block VuiBlock3201: a line of 3 slots, as VuiBlock310101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock310101 {

    public VuiBlock3201(UIComponent owner) {
        super(owner);
    }
}

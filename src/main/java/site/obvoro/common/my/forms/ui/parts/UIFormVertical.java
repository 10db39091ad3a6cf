package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

/**
 * An edit form with its fields one under another.
 */
public class UIFormVertical extends UIForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setId("form");
        setCssClass("vertical");
    }

    /** A caption over the fields added after it. */
    public UIFormVertical addGroup(String caption) {
        new UIDiv(this).setCssClass("group").setText(caption);
        return this;
    }
}

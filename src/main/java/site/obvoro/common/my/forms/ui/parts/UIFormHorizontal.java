package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;

/**
 * A search form with its fields side by side and its buttons after them; the buffer remembers what was sent.
 */
public class UIFormHorizontal extends UIForm {
    private UIComponent buttons;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        setId("search");
        setCssClass("horizontal");
    }

    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    @Override
    protected void outputContent(HtmlWriter html) {
        for (UIComponent item : getComponents()) {
            if (item != buttons)
                item.output(html);
        }
        if (buttons != null) {
            html.print("<div class=\"buttons\">");
            buttons.output(html);
            html.println("</div>");
        }
    }
}

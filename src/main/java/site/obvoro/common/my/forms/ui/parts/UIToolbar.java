package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The panel beside a page's content, holding sheets of help and figures.
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    /** The toolbar's first help sheet, made on first use. */
    public UISheetHelp getSheetHelp() {
        for (UIComponent item : getComponents()) {
            if (item instanceof UISheetHelp help)
                return help;
        }
        return new UISheetHelp(this);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }
}

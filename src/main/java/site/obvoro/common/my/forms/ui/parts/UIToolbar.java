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

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }
}

package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The body of a page: its content, then the other parts placed beside it (the toolbar).
 */
public class UIDocument extends UIComponent {
    private final UIComponent content;

    public UIDocument(UIComponent owner) {
        super(owner);
        content = new UIComponent(this);
    }

    public UIComponent getContent() {
        return content;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<main class=\"document\">");
        html.println("<div class=\"content\">");
        content.output(html);
        html.println("</div>");
        for (UIComponent item : getComponents()) {
            if (item != content)
                item.output(html);
        }
        html.println("</main>");
    }
}

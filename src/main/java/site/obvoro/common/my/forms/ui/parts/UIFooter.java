package site.obvoro.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The foot of a page: its buttons, each a link to a page or a "javascript:" call.
 */
public class UIFooter extends UIComponent {
    private final List<String[]> buttons = new ArrayList<>();

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    /** The footer's links are always drawn as buttons (class "button"). */
    public UIFooter setButtonStyle() {
        return this;
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.isEmpty())
            return;
        html.print("<footer>");
        for (String[] item : buttons)
            html.print("<a class=\"button\" href=\"%s\">%s</a>", escape(item[1]), escape(item[0]));
        html.println("</footer>");
    }
}

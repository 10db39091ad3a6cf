package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A sheet of the toolbar: a caption and its items (figures) on a line.
 */
public class UISheetLine extends UIComponent {
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"sheet\"><h3>%s</h3><div class=\"line\">", escape(caption));
        super.output(html);
        html.println("</div></section>");
    }
}

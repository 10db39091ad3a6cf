package site.obvoro.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A sheet of the toolbar: a caption and lines of text (HTML).
 */
public class UISheetHelp extends UIComponent {
    private String caption = "操作提示";
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** A line as it is, or formatted with the arguments, which are escaped as text. */
    public UISheetHelp addLine(String text, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = escape(String.valueOf(args[i]));
        lines.add(args.length == 0 ? text : String.format(text, values));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"sheet\"><h3>%s</h3><ul>", escape(caption));
        for (String line : lines)
            html.print("<li>%s</li>", line);
        html.println("</ul></section>");
    }
}

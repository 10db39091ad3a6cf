package site.obvoro.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * A sheet of the toolbar: a caption and links to other pages.
 */
public class UISheetUrl extends UIComponent {
    private String caption = "相关操作";
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** A new link of the sheet; its name, address and parameters are set on the record returned. */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"sheet\"><h3>%s</h3><ul>", escape(caption));
        for (UrlRecord url : urls) {
            html.print("<li><a href=\"%s\"%s>%s</a></li>", escape(url.getUrl()),
                    url.getTarget() == null ? "" : " target=\"" + escape(url.getTarget()) + "\"", escape(url.getName()));
        }
        html.println("</ul></section>");
    }
}

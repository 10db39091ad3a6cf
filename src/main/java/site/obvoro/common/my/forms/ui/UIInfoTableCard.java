package site.obvoro.common.my.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * A card of a detail page: a title (HTML) with a link to the page that edits it, a picture (which opens large where
 * it is a preview) and lines of names and values.
 */
public class UIInfoTableCard extends UIComponent {
    private String title = "";
    private String image;
    private boolean preview;
    private final List<Object[]> lines = new ArrayList<>();
    private UrlRecord url;

    public UIInfoTableCard(UIComponent owner) {
        super(owner);
        setCssClass("tableCard");
    }

    public UIInfoTableCard setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIInfoTableCard setImage(String image) {
        this.image = image;
        return this;
    }

    /** A preview picture is a real one (not a placeholder): the page's viewer opens it large. */
    public UIInfoTableCard setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }

    public UIInfoTableCard addLine(String name, String value) {
        return addLine(name, value, true);
    }

    /** A line that is not main is shown in a lighter style. */
    public UIInfoTableCard addLine(String name, String value, boolean main) {
        lines.add(new Object[] { name, value, main });
        return this;
    }

    /** The link of the card's title, made on first use. */
    public UrlRecord getUrl() {
        if (url == null)
            url = new UrlRecord();
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div%s><div class=\"cardHead\"><span class=\"cardTitle\">%s</span>", attrs(), title);
        if (url != null && !Utils.isEmpty(url.getUrl()))
            html.print("<a href=\"%s\">%s</a>", escape(url.getUrl()), escape(url.getName()));
        html.print("</div><div class=\"cardBody\">");
        if (image != null)
            html.print("<img src=\"%s\" data-original=\"%s\"%s>", escape(image), escape(image),
                    preview ? " class=\"preview\"" : "");
        html.print("<ul>");
        for (Object[] line : lines) {
            html.print("<li%s><span>%s：</span><span>%s</span></li>", (boolean) line[2] ? "" : " class=\"secondary\"",
                    escape((String) line[0]), escape((String) line[1]));
        }
        html.println("</ul></div></div>");
    }
}

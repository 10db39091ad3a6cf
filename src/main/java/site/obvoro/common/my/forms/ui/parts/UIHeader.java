/*
 * Writes a page header: a trail of links in the order they were added, each followed by a
 * separator, and then the title as a heading.
 */
package site.obvoro.common.my.forms.ui.parts;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The head of a page: the path of pages that lead to it (links) and its title.
 */
public class UIHeader extends UIComponent {
    /**
     * Keyed by url and insertion-ordered. Adding the same url again replaces its caption but keeps
     * its first position.
     */
    private final Map<String, String> leftMenus = new LinkedHashMap<>();
    /**
     * Starts empty rather than null, so output always has a title to escape.
     */
    private String pageTitle = "";

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    public UIHeader addLeftMenu(String url, String caption) {
        leftMenus.put(url, caption);
        return this;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header><nav>");
        // Each link is followed by " › ", so the last link's separator sits just before the title.
        for (var item : leftMenus.entrySet())
            html.print("<a href=\"%s\">%s</a> › ", escape(item.getKey()), escape(item.getValue()));
        html.println("<h1>%s</h1></nav></header>", escape(pageTitle));
    }
}

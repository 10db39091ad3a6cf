/*
 * Renders an info block as HTML: a title, an auth label that may be wrapped in a link, an optional
 * link taken from a UrlRecord, and an ordered list of name/value lines. Callers fill it through
 * chained setters and addLine, each of which returns this. output then writes the markup and calls
 * the base class output afterwards. The constructor adds stylesheets to the enclosing UIPage, so
 * the component gets its styling only when it is created under a page. Every text value goes
 * through the local htmlEncode before it is written.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.my.forms.ui.page.UIPage;

public class UIInfoTopic extends UIComponent {

    private String title = "";
    private boolean isAuth = false;
    private String authName = "";
    private String authUrl = "";
    private UrlRecord url;
    /**
     * LinkedHashMap keeps insertion order, so lines render in the order they were added; adding an
     * existing name replaces its value but keeps its original position.
     */
    private Map<String, String> lines = new LinkedHashMap<>();

    public UIInfoTopic(UIComponent owner) {
        super(owner);
        // When no page is found the lookup yields null, the stylesheets are skipped, and the
        // component still renders.
        var page = (UIPage) owner.findOwner(UIPage.class);
        if (page != null) {
            page.addOriginalCssFile("css/ui/UIInfoTopic.css");
            // The PC stylesheet is added on top of the base one only when the request is not from
            // a phone.
            if (!isPhone()) {
                page.addOriginalCssFile("css/ui/UIInfoTopic_pc.css");
            }
        }
    }

    public UIInfoTopic addLine(String name, String value) {
        this.lines.put(name, value);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UIInfoTopic setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Lazily creates an empty UrlRecord, so output can call getUrl().getUrl() without a null
     * check, and callers can fill the returned record in place.
     */
    public UrlRecord getUrl() {
        if (url == null) {
            url = new UrlRecord();
        }
        return url;
    }

    public UIInfoTopic setUrl(UrlRecord url) {
        this.url = url;
        return this;
    }

    /**
     * Changes only the flag and leaves authName and authUrl as they were.
     */
    public UIInfoTopic isAuth(boolean isAuth) {
        this.isAuth = isAuth;
        return this;
    }

    public UIInfoTopic setAuth(boolean status, String authName) {
        this.isAuth = status;
        this.authName = authName;
        return this;
    }

    public UIInfoTopic setAuth(boolean status, String authName, String authUrl) {
        this.isAuth = status;
        this.authName = authName;
        this.authUrl = authUrl;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='infoTopic'>");
        html.println("<div class='topicHead'>");
        html.println("<span class='topicTitle'>%s</span>", htmlEncode(this.title));
        // The anchor is opened only when authUrl is non-empty, and the same test below closes it;
        // both checks must stay identical to keep the tags balanced.
        if (!Utils.isEmpty(authUrl)) {
            html.println("<a class='topicAuthUrl' href='%s'>", htmlEncode(authUrl));
        }
        html.println("<span class='topicAuth%s'>%s</span>", isAuth ? " isAuth" : "", htmlEncode(this.authName));
        if (!Utils.isEmpty(authUrl)) {
            html.println("</a>");
        }
        // The link span is written only when the record holds a non-empty URL; its name is used as
        // the link text.
        if (!Utils.isEmpty(this.getUrl().getUrl())) {
            html.println("<span class='topicLink'><a href='%s'>%s</a></span>", htmlEncode(this.getUrl().getUrl()),
                    htmlEncode(this.getUrl().getName()));
        }
        html.println("</div>");
        html.println("<div class='topicList'>");
        for (var key : this.lines.keySet()) {
            // Each entry renders as the label followed by a full-width colon, then the value.
            html.println("<div><span>%s：</span><span>%s</span></div>", htmlEncode(key), htmlEncode(this.lines.get(key)));
        }
        html.println("</div>");
        html.println("</div>");

        super.output(html);
    }

    /**
     * Escapes the five HTML-special characters. For example, a<b becomes a&lt;b. Null comes back
     * as null.
     */
    private static String htmlEncode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}

package site.obvoro.common.my.forms.ui;

import java.io.IOException;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import jakarta.servlet.http.HttpServletResponse;

import site.obvoro.common.my.forms.ui.page.UIPage;
import site.obvoro.common.my.forms.ui.parts.UIDocument;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;

/**
 * The page of the program's forms: a header (path and title), a message, the document (content and toolbar)
 * and a footer of buttons, written as one HTML page to the form's response. Every page loads jQuery (served from
 * its package) and js/page.js, the functions the pages and components share.
 */
public class UICustomPage extends UIPage {
    private final UIHeader header;
    private final UIDocument document;
    private final UIFooter footer;
    private UIToolbar toolbar;
    private String message = "";
    private String searchWaitingId;

    public UICustomPage(IForm form) {
        super(form);
        header = new UIHeader(this);
        document = new UIDocument(this);
        footer = new UIFooter(this);
        header.setPageTitle(form instanceof AbstractForm item ? item.getName() : "");
        addCssFile("css/page.css");
        addScriptFile("webjars/jquery/1.12.4/jquery.min.js");
        addScriptFile("js/page.js");
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIDocument getDocument() {
        return document;
    }

    public UIComponent getContent() {
        return document.getContent();
    }

    public UIFooter getFooter() {
        return footer;
    }

    /** The toolbar beside the content, made on first use. */
    public UIToolbar getToolBar(IForm form) {
        if (toolbar == null)
            toolbar = new UIToolbar(document);
        return toolbar;
    }

    public UIToolbar getToolBar() {
        return getToolBar(null);
    }

    /** A script file of the framework's, served under /static/ as the page's own. */
    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    /** A style sheet of the framework's, served under /static/ as the page's own. */
    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    public UICustomPage setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    /** Hands a value to the page's request, as a request attribute. */
    public void put(String key, Object value) {
        getForm().getRequest().setAttribute(key, value);
    }

    /** The request parameter key, kept in the buffer; without the parameter, what the buffer holds. */
    public String getValue(MemoryBuffer buff, String key) {
        String value = getForm().getRequest().getParameter(key);
        if (value == null)
            return buff.getString(key);
        buff.setValue(key, value);
        return value;
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    public UIFormVertical createForm() {
        return new UIFormVertical(getContent());
    }

    /** A search form whose values the buffer remembers. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        return new UIFormHorizontal(getContent(), buff);
    }

    /** While the form of this id is being sent, the page says it is waiting. */
    public void setSearchWaitingId(String id) {
        this.searchWaitingId = id;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html lang=\"zh-CN\">");
        html.println("<head>");
        html.println("<meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.println("<title>%s</title>", escape(header.getPageTitle()));
        outputCssFiles(html);
        html.println("</head>");
        html.println("<body class=\"%s\">", new AppClient(getForm().getRequest()).getDevice());
        header.output(html);
        if (!message.isEmpty())
            html.println("<div class=\"message\" role=\"alert\">%s</div>", escape(message));
        document.output(html);
        footer.output(html);
        outputScripts(html);
        if (searchWaitingId != null) {
            html.println("<div id=\"waiting\" hidden>正在查询，请稍候……</div>");
            html.println("<script>document.getElementById('%s').addEventListener('submit', () => "
                    + "document.getElementById('waiting').hidden = false);</script>", searchWaitingId);
        }
        html.println("</body>");
        html.println("</html>");
    }

    /** Writes the page to the form's response as UTF-8 HTML. */
    @Override
    public String execute() throws IOException {
        HttpServletResponse response = getForm().getResponse();
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(toString());
        return null;
    }
}

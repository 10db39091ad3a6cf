// Stand-in for the summer framework's pages of a data set: pageSize records a page (all of them while it is 0), the
// page shown named by the request's pageno parameter, with links to the other pages.
package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import jakarta.servlet.http.HttpServletRequest;

public class MutiPage {
    private int pageSize;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    protected int pageCount(int total) {
        return pageSize <= 0 ? 1 : Math.max(1, (total + pageSize - 1) / pageSize);
    }

    /** The page shown: the pageno parameter, kept between 1 and the last page. */
    protected int current(HttpServletRequest request, int total) {
        String value = request == null ? null : request.getParameter("pageno");
        int pageno = value != null && value.matches("\\d{1,6}") ? Integer.parseInt(value) : 1;
        return Math.max(1, Math.min(pageno, pageCount(total)));
    }

    /** The first and the last record number (from 1) shown of total records. */
    public int[] range(HttpServletRequest request, int total) {
        if (pageSize <= 0)
            return new int[] { 1, total };
        int page = current(request, total);
        return new int[] { (page - 1) * pageSize + 1, Math.min(total, page * pageSize) };
    }

    /** Links to the pages, where there is more than one. */
    public void output(HtmlWriter html, HttpServletRequest request, int total) {
        int count = pageCount(total);
        if (count <= 1)
            return;
        int page = current(request, total);
        html.print("<nav class=\"pages\">");
        for (int i = 1; i <= count; i++) {
            if (i == page)
                html.print("<span>%d</span>", i);
            else
                html.print("<a href=\"%s\">%d</a>", link(request, i), i);
        }
        html.println("</nav>");
    }

    /** This address with the request's other parameters and pageno. */
    protected String link(HttpServletRequest request, int pageno) {
        String query = request == null || request.getQueryString() == null ? ""
                : request.getQueryString().replaceAll("(^|&)pageno=[^&]*", "").replaceFirst("^&", "");
        return "?" + (query.isEmpty() ? "" : query.replace("&", "&amp;") + "&amp;") + "pageno=" + pageno;
    }
}

package site.obvoro.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.grid.MutiPage;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Pages of a phone's list that grows as it is scrolled: page n shows the records of the first n pages, and a link at
 * the end loads the next one.
 */
public class ScrollMutiPage extends MutiPage {

    @Override
    public int[] range(HttpServletRequest request, int total) {
        if (getPageSize() <= 0)
            return new int[] { 1, total };
        return new int[] { 1, Math.min(total, current(request, total) * getPageSize()) };
    }

    @Override
    public void output(HtmlWriter html, HttpServletRequest request, int total) {
        int page = current(request, total);
        if (page < pageCount(total))
            html.println("<a class=\"more\" href=\"%s\">加载更多</a>", link(request, page + 1));
    }
}

// Stand-in for the summer framework's card list (the phone view of a data set): a card per record, made of the
// blocks it holds, a page of records at a time where pages are set.
package cn.cerc.ui.ssr.block;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;
import jakarta.servlet.http.HttpServletRequest;

public class VuiChunk extends UIComponent implements DataSetSource {
    private DataSet dataSet;
    private MutiPage page = new MutiPage();

    public VuiChunk(UIComponent owner) {
        super(owner);
        setCssClass("vuiChunk");
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public Optional<DataSet> getDataSet() {
        return Optional.ofNullable(dataSet);
    }

    /** Whether each block's field must be in the data set; here a missing field always reads as empty. */
    public VuiChunk strict(boolean strict) {
        return this;
    }

    public VuiChunk setPage(MutiPage page) {
        this.page = page;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    /** Each record is made current while its card is written, so item suppliers may read the data set. */
    @Override
    public void output(HtmlWriter html) {
        IForm form = findForm();
        HttpServletRequest request = form == null ? null : form.getRequest();
        int total = dataSet == null ? 0 : dataSet.size();
        int[] range = page.range(request, total);
        html.println("<div%s>", attrs());
        for (int i = range[0]; i <= range[1]; i++) {
            dataSet.setRecNo(i);
            html.println("<div class=\"chunk\" role=\"chunkBox\">");
            super.output(html);
            html.println("</div>");
        }
        page.output(html, request, total);
        html.println("</div>");
    }
}

// Stand-in for the summer framework's card list (the phone view of a data set): a card per record, made of the
// blocks it holds.
package cn.cerc.ui.ssr.block;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent implements DataSetSource {
    private DataSet dataSet;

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

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    /** Each record is made current while its card is written, so item suppliers may read the data set. */
    @Override
    public void output(HtmlWriter html) {
        html.println("<div%s>", attrs());
        for (int i = 1; dataSet != null && i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.println("<div class=\"chunk\" role=\"chunkBox\">");
            super.output(html);
            html.println("</div>");
        }
        html.println("</div>");
    }
}

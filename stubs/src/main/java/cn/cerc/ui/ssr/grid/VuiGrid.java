// Stand-in for the summer framework's server-rendered grid: a table of its columns (blocks) with a row per record; a
// template's settings may hide columns.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;

public class VuiGrid extends UIComponent implements DataSetSource {
    private final List<GridBlock> blocks = new ArrayList<>();
    private DataSet dataSet;
    private String templateId;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setCssClass("dataGrid");
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public Optional<DataSet> getDataSet() {
        return Optional.ofNullable(dataSet);
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public <T extends GridBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    /**
     * Applies the template's settings: "ui.{templateId}.{field}" names the display (a ViewDisplay ordinal) of that
     * column.
     */
    public VuiGrid loadConfig(IHandle handle) {
        for (GridBlock block : blocks) {
            String value = Application.getProperty("ui." + templateId + "." + block.field(), "");
            if (value.matches("[0-2]"))
                block.display(Integer.parseInt(value));
        }
        return this;
    }

    /** Each record is made current while its row is written, so callbacks may read the data set. */
    @Override
    public void output(HtmlWriter html) {
        List<GridBlock> shown = blocks.stream().filter(item -> item.display() != ViewDisplay.默认隐藏.ordinal()).toList();
        html.println("<div%s>", attrs());
        html.println("<table class=\"dbgrid\">");
        html.print("<thead><tr>");
        for (GridBlock block : shown)
            html.print("<th style=\"width:%dem\">%s</th>", block.width(), escape(block.title()));
        html.println("</tr></thead>");
        html.println("<tbody>");
        for (int i = 1; dataSet != null && i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.print("<tr id=\"tr%d\">", i);
            for (GridBlock block : shown) {
                html.print("<td role=\"%s\"><span>", escape(block.field()));
                block.outputCell(html, dataSet.current());
                html.print("</span></td>");
            }
            html.println("</tr>");
        }
        html.println("</tbody></table>");
        html.println("</div>");
    }
}

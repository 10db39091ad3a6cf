// Stand-in for the summer framework's data grid: a table with a header row of its fields and a row per record (with
// the rows of its further lines), a page of records at a time; on a phone, where lines are added, a block per record.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;
import cn.cerc.ui.grid.lines.PhoneGridLine;
import jakarta.servlet.http.HttpServletRequest;

public class DataGrid extends UIComponent implements DataSetSource {
    private DataSet dataSet;
    private final MutiPage pages = new MutiPage();
    private final MasterGridLine masterLine = new MasterGridLine(this);
    private final List<ChildGridLine> lines = new ArrayList<>();
    private final List<PhoneGridLine> phoneLines = new ArrayList<>();
    private Consumer<AbstractGridLine> beforeOutput;

    public DataGrid(UIComponent owner) {
        super(owner);
        setId("grid");
        setCssClass("dataGrid");
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public Optional<DataSet> getDataSet() {
        return Optional.ofNullable(dataSet);
    }

    public MutiPage getPages() {
        return pages;
    }

    public MasterGridLine getMasterLine() {
        return masterLine;
    }

    /** The index-th line (0 is the master line), made on first use. */
    public AbstractGridLine getLine(int index) {
        if (index == 0)
            return masterLine;
        while (lines.size() < index)
            lines.add(new ChildGridLine(this));
        return lines.get(index - 1);
    }

    /** A line of the record's block on a phone; a grid with such lines writes blocks instead of a table. */
    public PhoneGridLine addLine() {
        PhoneGridLine line = new PhoneGridLine(this);
        phoneLines.add(line);
        return line;
    }

    /** Called with each further line before its row of a record is written, for instance to hide it. */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    /** Each record is made current while its rows are written, so cell builders may read the data set too. */
    @Override
    public void output(HtmlWriter html) {
        IForm form = findForm();
        HttpServletRequest request = form == null ? null : form.getRequest();
        int total = dataSet == null ? 0 : dataSet.size();
        int[] range = pages.range(request, total);
        if (!phoneLines.isEmpty()) {
            html.println("<ul%s>", attrs());
            for (int i = range[0]; i <= range[1]; i++) {
                dataSet.setRecNo(i);
                html.print("<li>");
                for (PhoneGridLine line : phoneLines)
                    line.outputCells(html, dataSet.current());
                html.println("</li>");
            }
            html.println("</ul>");
            pages.output(html, request, total);
            return;
        }
        html.println("<div%s>", attrs());
        html.println("<table class=\"dbgrid\">");
        html.print("<thead><tr>");
        for (AbstractField field : masterLine.getFields()) {
            html.print("<th title=\"%s\"%s>%s</th>", escape(field.getName()),
                    field.getWidth() > 0 ? String.format(" style=\"width:%dem\"", field.getWidth()) : "",
                    escape(field.getShortName()));
        }
        html.println("</tr></thead>");
        html.println("<tbody>");
        for (int i = range[0]; i <= range[1]; i++) {
            dataSet.setRecNo(i);
            html.print("<tr id=\"tr%d\">", i);
            masterLine.outputCells(html, dataSet.current());
            html.println("</tr>");
            for (ChildGridLine line : lines) {
                line.setVisible(true);
                if (beforeOutput != null)
                    beforeOutput.accept(line);
                if (!line.isVisible())
                    continue;
                html.print("<tr class=\"childLine\">");
                line.outputCells(html, dataSet.current());
                html.println("</tr>");
            }
        }
        html.println("</tbody></table>");
        pages.output(html, request, total);
        html.println("</div>");
    }
}

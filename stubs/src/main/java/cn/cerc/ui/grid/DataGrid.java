// Stand-in for the summer framework's data grid: a table with a header row of its fields and a row per record.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

public class DataGrid extends UIComponent implements DataSetSource {
    private DataSet dataSet;
    private final List<GridLine> lines = new ArrayList<>();

    /** A line of the fields that addItem puts on it; a grid with lines writes each record as a block of its lines. */
    public static class GridLine {
        private final List<AbstractField> items = new ArrayList<>();
        private boolean table;

        public GridLine addItem(AbstractField... fields) {
            items.addAll(List.of(fields));
            return this;
        }

        /** A table line shows each field's name before its value. */
        public GridLine setTable(boolean table) {
            this.table = table;
            return this;
        }
    }

    public DataGrid(UIComponent owner) {
        super(owner);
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

    public GridLine addLine() {
        GridLine line = new GridLine();
        lines.add(line);
        return line;
    }

    private void outputLines(HtmlWriter html) {
        html.println("<table%s>", attrs());
        for (int i = 1; dataSet != null && i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.print("<tbody class=\"record\">");
            for (GridLine line : lines) {
                html.print("<tr>");
                for (AbstractField field : line.items) {
                    if (line.table)
                        html.print("<th>%s</th>", escape(field.getName()));
                    html.print("<td>");
                    field.outputCell(html, dataSet.current());
                    html.print("</td>");
                }
                html.print("</tr>");
            }
            html.println("</tbody>");
        }
        html.println("</table>");
    }

    /** Each record is made current while its row is written, so cell builders may read the data set too. */
    @Override
    public void output(HtmlWriter html) {
        if (!lines.isEmpty()) {
            outputLines(html);
            return;
        }
        List<AbstractField> fields = getComponents().stream().filter(AbstractField.class::isInstance)
                .map(AbstractField.class::cast).toList();
        html.println("<table%s>", attrs());
        html.print("<thead><tr>");
        for (AbstractField field : fields) {
            html.print("<th title=\"%s\"%s>%s</th>", escape(field.getName()),
                    field.getWidth() > 0 ? String.format(" style=\"width:%dem\"", field.getWidth()) : "",
                    escape(field.getShortName()));
        }
        html.println("</tr></thead>");
        html.println("<tbody>");
        if (dataSet != null) {
            for (int i = 1; i <= dataSet.size(); i++) {
                dataSet.setRecNo(i);
                html.print("<tr>");
                for (AbstractField field : fields) {
                    html.print(field.getAlign() == null ? "<td>" : "<td style=\"text-align:" + escape(field.getAlign()) + "\">");
                    field.outputCell(html, dataSet.current());
                    html.print("</td>");
                }
                html.println("</tr>");
            }
        }
        html.println("</tbody></table>");
    }
}

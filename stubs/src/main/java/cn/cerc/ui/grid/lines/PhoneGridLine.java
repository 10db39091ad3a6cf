// Stand-in for the summer framework's line of a grid on a phone: some of the grid's fields on one line of the
// record's block, each with its name before it where the line is a table.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class PhoneGridLine extends AbstractGridLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;

    public PhoneGridLine(DataGrid grid) {
        super(grid, null);
    }

    public PhoneGridLine addItem(AbstractField... fields) {
        items.addAll(List.of(fields));
        return this;
    }

    public PhoneGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    @Override
    public List<AbstractField> getFields() {
        return items;
    }

    @Override
    public void outputCells(HtmlWriter html, DataRow record) {
        html.print("<div class=\"line\">");
        for (AbstractField field : items) {
            html.print("<span class=\"item\">");
            if (table && field.getName() != null && !field.getName().isEmpty())
                html.print("<label>%s</label>", escape(field.getName()));
            html.print("<span role=\"%s\">", escape(field.getField()));
            field.outputCell(html, record);
            html.print("</span></span>");
        }
        html.println("</div>");
    }
}

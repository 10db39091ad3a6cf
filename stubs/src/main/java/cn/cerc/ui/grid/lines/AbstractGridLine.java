// Stand-in for the summer framework's line of a grid: the fields whose cells make one row of a record (the master
// line is the first; further lines add rows under it).
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public abstract class AbstractGridLine extends UIComponent {
    protected final DataGrid grid;
    private final List<GridCell> cells = new ArrayList<>();
    private boolean visible = true;

    protected AbstractGridLine(DataGrid grid, UIComponent owner) {
        super(owner);
        this.grid = grid;
    }

    /** The fields of the line, hidden ones left out. */
    public abstract List<AbstractField> getFields();

    /** The grid's data set, whose current record is the one being written. */
    public DataSet dataSet() {
        return grid.getDataSet().orElse(null);
    }

    /** The cell of the index-th field (from 0). */
    public GridCell getCell(int index) {
        while (cells.size() <= index)
            cells.add(new GridCell());
        return cells.get(index);
    }

    public boolean isVisible() {
        return visible;
    }

    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Writes the cells of the record, each td naming its field in role, its content in a span. */
    public void outputCells(HtmlWriter html, DataRow record) {
        List<AbstractField> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            int span = getCell(i).getColSpan();
            html.print("<td role=\"%s\"%s%s><span>", escape(field.getField()),
                    span > 1 ? " colspan=\"" + span + "\"" : "", field.getAlign() == null ? "" : " style=\"text-align:" + escape(field.getAlign()) + "\"");
            field.outputCell(html, record);
            html.print("</span></td>");
        }
    }
}

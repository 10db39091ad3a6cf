// Stand-in for the summer framework's further line of a grid: a row under each record's master row, made of the
// fields created on the line.
package cn.cerc.ui.grid.lines;

import java.util.List;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class ChildGridLine extends AbstractGridLine {

    public ChildGridLine(DataGrid grid) {
        super(grid, grid);
    }

    @Override
    public List<AbstractField> getFields() {
        return getComponents().stream().filter(AbstractField.class::isInstance).map(AbstractField.class::cast)
                .filter(item -> !item.isHidden()).toList();
    }
}

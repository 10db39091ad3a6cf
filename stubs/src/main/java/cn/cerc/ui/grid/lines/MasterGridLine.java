// Stand-in for the summer framework's master line of a grid: the fields added to the grid itself.
package cn.cerc.ui.grid.lines;

import java.util.List;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class MasterGridLine extends AbstractGridLine {

    public MasterGridLine(DataGrid grid) {
        super(grid, null);
    }

    @Override
    public List<AbstractField> getFields() {
        return grid.getComponents().stream().filter(AbstractField.class::isInstance).map(AbstractField.class::cast)
                .filter(item -> !item.isHidden()).toList();
    }
}

// Stand-in for the summer framework's row number column of a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
        setAlign("center");
    }

    @Override
    protected String getText(DataRow record) {
        return record.dataSet() == null ? "" : String.valueOf(record.dataSet().records().indexOf(record) + 1);
    }
}

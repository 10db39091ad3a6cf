// Stand-in for the summer framework's operation column of a grid: a fixed text (setValue) or the text the page writes
// (createText), as a link where createUrl is set.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {
    private String value = "";

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setAlign("center");
    }

    /** The text of every cell. */
    public OperaField setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public OperaField setWidth(int width) {
        super.setWidth(width);
        return this;
    }

    @Override
    public OperaField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    protected String getText(DataRow record) {
        return escape(value);
    }
}

// Stand-in for the summer framework's block of a card: a line of slots, each holding an item written for the
// card's current record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class VuiBlock extends UIComponent {
    private final VuiBlockItem[] slots;
    private int[] ratio;

    protected VuiBlock(UIComponent owner, int size) {
        super(owner);
        this.slots = new VuiBlockItem[size];
        setCssClass("block " + getClass().getSimpleName());
    }

    protected void slot(int index, VuiBlockItem item) {
        slots[index] = item;
    }

    /** The widths of the slots in proportion, one number a slot. */
    protected void ratio(int... ratio) {
        this.ratio = ratio;
    }

    @Override
    public void output(HtmlWriter html) {
        DataSetSource source = findOwner(DataSetSource.class);
        DataRow record = source == null ? null : source.getDataSet().map(DataSet::current).orElse(null);
        html.print("<div%s>", attrs());
        for (int i = 0; i < slots.length; i++) {
            html.print("<div class=\"slot%d\"%s>", i,
                    ratio == null || i >= ratio.length ? "" : " style=\"flex:" + ratio[i] + "\"");
            if (slots[i] != null && record != null)
                slots[i].output(html, record);
            html.print("</div>");
        }
        html.println("</div>");
    }
}

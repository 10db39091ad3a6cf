// Stand-in for the summer framework's figure item: a name (HTML), a value in bold and its unit, inline.
package cn.cerc.ui.other;

import java.math.BigDecimal;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private double value;
    private String unit = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(double value) {
        this.value = value;
        return this;
    }

    public StrongItem setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    /** 12.0 shows as 12. */
    @Override
    public void output(HtmlWriter html) {
        html.print("<span class=\"strongItem\">%s：<strong>%s</strong>%s</span>", name,
                BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), escape(unit));
    }
}

/*
 * Renders a vehicle plate cell: the escaped "car_num_" value, optionally preceded by an icon for
 * the row's affiliated-type value and followed by extra HTML from a caller-supplied builder. The
 * constructor registers a rendering lambda that reads showType, appendText and affiliatedType only
 * when each row is drawn. Because of this, the fluent setters work even after construction.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.other.BuildText;

import com.sytenix.npl.entity.PCarRegistrationEntity;

public class PlateStatusField extends AbstractField {
    private boolean showType = true;
    private BuildText appendText;
    /**
     * Holds the column name that is read to find the affiliated type. affiliatedType() can point
     * it at another column.
     */
    private String affiliatedType = "affiliated_type_";

    public PlateStatusField(UIComponent owner, String name, String field) {
        this(owner, name, field, 8);
    }

    public PlateStatusField(UIComponent owner, String name, String field, int w) {
        // Defaults the inner text alignment to "start".
        this(owner, name, field, w, "start");
    }

    public PlateStatusField(UIComponent owner, String name, String field, int w, String textAlign) {
        // Passes no width to the superclass and applies the width afterwards through setWidth.
        super(owner, name, field);
        this.setWidth(w);
        this.createText((record, out) -> {
            out.print("    <div class='affiliatedType' style ='justify-content: space-between;'>\n" +
                    "    <div style=\"text-align: %s;\">\n", textAlign);
            if (showType) {
                // Compares the record's value with each enum name. Enum names are unique, so at
                // most one icon is printed. A value that matches no name, including null, prints
                // no icon.
                for (PCarRegistrationEntity.AffiliatedType type : PCarRegistrationEntity.AffiliatedType.values()) {
                    if (type.name().equals(record.getString(affiliatedType))) {
                        int key = PCarRegistrationEntity.AffiliatedType.valueOf(record.getString(affiliatedType)).ordinal();
                        // Turns the matched name into its ordinal and builds a temporary
                        // one-column row from it. getEnum then reads that row back as the enum,
                        // and the enum's image is used as the icon source.
                        var affiliatedName = DataRow.of(affiliatedType, key).getEnum(affiliatedType, PCarRegistrationEntity.AffiliatedType.class).getImage();
                        out.print("<img style=\"width: 1rem; margin-right:.25rem;transform: translateY(-1px);\" " +
                                "src=\"%s\" title=\"%s\" />", affiliatedName, record.getString(affiliatedType));
                    }
                }
            }
            // The plate text always comes from "car_num_", not from the field passed to the
            // constructor.
            out.print("<span>%s</span></div>", escapeHtml(record.getString("car_num_")));
            if (appendText != null) {
                HtmlWriter appendOut = new HtmlWriter();
                appendText.outputText(record, appendOut);
                out.print(appendOut.toString());
            }
            out.print("</div>");
        });
    }

    public PlateStatusField appendText(BuildText appendText) {
        this.appendText = appendText;
        return this;
    }

    public PlateStatusField hideAffiliatedType() {
        this.showType = false;
        return this;
    }

    public PlateStatusField affiliatedType(String affiliatedType) {
        this.affiliatedType = affiliatedType;
        return this;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}

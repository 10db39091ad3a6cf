/*
 * Renders one grid cell that shows a record's field value as escaped text. The value can be
 * preceded by an icon taken from the row's "type_" enum and followed by extra HTML from a
 * caller-supplied builder. The constructor registers the rendering lambda, and that lambda reads
 * showType and appendText only when each row is drawn. So calling hideAffiliatedType or appendText
 * after construction still changes every row.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.other.BuildText;

import com.sytenix.npl.entity.DriverTypeEnum;

public class DriverStatusField extends AbstractField {
    private boolean showType = true;
    private BuildText appendText;

    public DriverStatusField(UIComponent owner, String name, String field) {
        // Uses a default width of 6 when the caller gives none.
        this(owner, name, field, 6);
    }

    public DriverStatusField(UIComponent owner, String name, String field, int w) {
        super(owner, name, field, w);
        createText((record, out) -> {
            String value = record.getString(field);
            out.print("<div class ='name' style ='justify-content: space-between;display: flex;'>");
            out.print("<div style=\"text-align: start;\">");
            if (showType) {
                var type_ = record.getEnum("type_", DriverTypeEnum.class);
                out.println("<img src=\"%s\" style='width:1rem;transform: translateY(-1px);' title='%s'/>", type_.getImage(), type_.name());
            }
            out.print("<span>%s</span>", escapeHtml(value));
            out.print("</div>");
            if (appendText != null) {
                // The appended builder writes into its own HtmlWriter, and the result is printed
                // inside the outer flex div so it sits opposite the name.
                HtmlWriter appendOut = new HtmlWriter();
                appendText.outputText(record, appendOut);
                out.print(appendOut.toString());
            }
            out.print("</div>");
        });
    }

    public DriverStatusField appendText(BuildText appendText) {
        this.appendText = appendText;
        return this;
    }

    public DriverStatusField hideAffiliatedType() {
        this.showType = false;
        return this;
    }

    /**
     * Replaces "&" first so the entities added by the later replacements are not escaped again.
     * For example, "a<b" becomes "a&lt;b". A null value is returned as null.
     */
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

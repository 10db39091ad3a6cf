package site.obvoro.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The foot of a page: its buttons, each a link to a page or a "javascript:" call, and where a target is set, a box
 * that checks or unchecks all the page's checkboxes of that name.
 */
public class UIFooter extends UIComponent {
    private final List<String[]> buttons = new ArrayList<>();
    private final Operation operation = new Operation();
    private String checkAllTargetId;

    /** The operations of the footer. */
    public static class Operation {
        private final CheckAll checkAll = new CheckAll();

        public CheckAll getCheckAll() {
            return checkAll;
        }
    }

    /** The box that checks all. */
    public static class CheckAll {
        private String caption = "全选";

        public CheckAll setCaption(String caption) {
            this.caption = caption;
            return this;
        }
    }

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    /** The footer's links are always drawn as buttons (class "button"). */
    public UIFooter setButtonStyle() {
        return this;
    }

    /** The name of the checkboxes the footer's box checks all of. */
    public UIFooter setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
        return this;
    }

    public Operation getOperation() {
        return operation;
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.isEmpty())
            return;
        html.print("<footer>");
        if (checkAllTargetId != null)
            html.print("<label class=\"checkAll\"><input type=\"checkbox\" onclick=\"for (const e of "
                    + "document.getElementsByName('%s')) e.checked = this.checked\">%s</label>",
                    escape(checkAllTargetId), escape(operation.getCheckAll().caption));
        for (String[] item : buttons)
            html.print("<a class=\"button\" href=\"%s\">%s</a>", escape(item[1]), escape(item[0]));
        html.println("</footer>");
    }
}

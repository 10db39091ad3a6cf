// Stand-in for the summer framework's server-rendered form: a <form> of blocks bound to a record, which reads
// the posted values back into the record and keeps them in a memory buffer.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent {
    private final List<FormBlock> blocks = new ArrayList<>();
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private boolean strict = true;
    private String templateId;
    private String action;

    public VuiForm(UIComponent owner) {
        super(owner);
        setId("search");
        setCssClass("vuiForm");
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    /** A strict form asks for a value in each of its inputs; a form that is not strict may be sent empty. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public <T extends FormBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    /**
     * Applies the template's settings: "ui.{templateId}.{field}" names the display (a ViewDisplay ordinal) of that
     * field's block.
     */
    public VuiForm loadConfig(IHandle handle) {
        for (FormBlock block : blocks) {
            String value = Application.getProperty("ui." + templateId + "." + block.field(), "");
            if (value.matches("[0-2]"))
                block.display(Integer.parseInt(value));
        }
        return this;
    }

    /**
     * The form is sent when one of the parameters submitIds is in the request: the posted values then go into
     * the record and the buffer. Otherwise the record takes the values the buffer holds. Returns whether it was sent.
     */
    public boolean readAll(HttpServletRequest request, String... submitIds) {
        boolean posted = false;
        for (String id : submitIds)
            posted = posted || request.getParameter(id) != null;
        for (String code : blocks.stream().flatMap(block -> block.fields().stream()).toList()) {
            if (posted) {
                dataRow.setValue(code, Objects.requireNonNullElse(request.getParameter(code), ""));
                if (buffer != null)
                    buffer.setValue(code, dataRow.getString(code));
            } else if (buffer != null && buffer.exists(code)) {
                dataRow.setValue(code, buffer.getString(code));
            }
        }
        return posted;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\"%s%s%s>", action == null ? "" : " action=\"" + escape(action) + "\"", attrs(),
                templateId == null ? "" : " data-template=\"" + escape(templateId) + "\"");
        boolean optional = false;
        for (FormBlock block : blocks) {
            boolean hidden = block.display() == ViewDisplay.默认隐藏.ordinal();
            optional = optional || block.display() != ViewDisplay.默认显示.ordinal();
            html.print("<div class=\"block\"%s%s>", block.display() == 0 ? "" : " data-display=\"" + block.display() + "\"",
                    hidden ? " hidden" : "");
            block.output(html, dataRow, strict);
            html.println("</div>");
        }
        // One button shows the blocks hidden at first and hides those shown by choice, and back.
        if (optional)
            html.println("<button type=\"button\" class=\"more\" onclick=\"for (const e of this.form.querySelectorAll("
                    + "'[data-display]')) e.hidden = !e.hidden\">更多条件</button>");
        html.println("</form>");
    }
}

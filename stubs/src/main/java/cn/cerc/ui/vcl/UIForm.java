// Stand-in for the summer framework's form: a <form> posting its fields, holding the record they show and
// reading the posted values back into it.
package cn.cerc.ui.vcl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

public class UIForm extends UIComponent implements DataSetSource {
    private final DataSet dataSet = new DataSet().append();
    private String action;
    private String enctype;
    /** Where set, the values are remembered: taken from it when nothing is posted, kept in it when posted. */
    protected MemoryBuffer buffer;

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    /** How the form is sent: "multipart/form-data" for a file. */
    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    /** A hidden input of the form, posted with it. */
    public UIForm addHidden(String name, String value) {
        new UIInput(this).setInputType("hidden").setName(name).setId(name).setValue(value);
        return this;
    }

    @Override
    public Optional<DataSet> getDataSet() {
        return Optional.of(dataSet);
    }

    public DataRow current() {
        return dataSet.current();
    }

    /** The form shows (and edits) a copy of the record. */
    public UIForm setRecord(DataRow record) {
        current().clear().copyValues(record);
        return this;
    }

    /**
     * Returns what was posted to say the form is sent (the "opera" parameter that submitForm sets, or the value
     * of a submit button), or null. A sent form lays its posted values over the record.
     */
    public String readAll() {
        HttpServletRequest request = findOwner(IPage.class).getForm().getRequest();
        List<AbstractField> fields = new ArrayList<>();
        collectFields(this, fields);
        String submit = request.getParameter("opera");
        for (AbstractField item : fields) {
            if (submit == null && item instanceof ButtonField)
                submit = request.getParameter(item.getField());
        }
        final boolean posted = submit != null;
        if (!posted && buffer == null)
            return null;
        List<String> codes = new ArrayList<>();
        Function<String, String> source = code -> {
            codes.add(code);
            if (posted)
                return Objects.requireNonNullElse(request.getParameter(code), "");
            return buffer.hasValue(code) ? buffer.getString(code) : null;
        };
        for (AbstractField item : fields)
            item.readValue(current(), source);
        if (posted && buffer != null) {
            for (String code : codes)
                buffer.setValue(code, current().getString(code));
        }
        return submit;
    }

    /** The fields of this form, leaving out those of a grid or other record holder inside it. */
    private static void collectFields(UIComponent owner, List<AbstractField> fields) {
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof AbstractField field)
                fields.add(field);
            else if (!(item instanceof DataSetSource))
                collectFields(item, fields);
        }
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\"%s%s%s>", action == null ? "" : " action=\"" + escape(action) + "\"",
                enctype == null ? "" : " enctype=\"" + escape(enctype) + "\"", attrs());
        outputContent(html);
        html.println("</form>");
    }

    protected void outputContent(HtmlWriter html) {
        super.output(html);
    }
}

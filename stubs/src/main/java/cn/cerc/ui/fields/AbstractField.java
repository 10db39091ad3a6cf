// Stand-in for the summer framework's field: one column of a grid (a cell per record) or one input of a form,
// reading and writing its value in the record of the nearest owner that holds a data set.
package cn.cerc.ui.fields;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildText;
import cn.cerc.ui.other.BuildUrl;

public abstract class AbstractField extends UIComponent {
    private String name;
    private final String field;
    private int width;
    private String shortName;
    private String align;
    private BuildText buildText;
    private BuildUrl buildUrl;
    private boolean readonly;
    private boolean required;
    private boolean showStar;
    private boolean hidden;
    private boolean autofocus;
    private String placeholder;
    private String pattern;
    private String mark;
    private String dialog;
    private String[] dialogParams = {};

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    /** The title of the grid column; the name when none is set. */
    public String getShortName() {
        return shortName == null ? name : shortName;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    /** The cell of each record is written by buildText instead of the field's value. */
    public AbstractField createText(BuildText buildText) {
        this.buildText = buildText;
        return this;
    }

    /** The cell of each record is a link, whose address (and target, click script) buildUrl sets. */
    public AbstractField createUrl(BuildUrl buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /** The label is marked with a star, as a required one, while the input may still be sent empty. */
    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** A hidden field is a hidden input of a form and no column of a grid. */
    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The form the value must have, as a regular expression the browser checks. */
    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** A hint shown after the input. */
    public AbstractField setMark(String mark) {
        this.mark = mark;
        return this;
    }

    /** A click on the input calls dialog('field'), a function of the page's scripts that picks the value. */
    public AbstractField setDialog(String dialog) {
        return setDialog(dialog, new String[0]);
    }

    /** As setDialog(dialog), the params following the field: dialog('field', 'param1', ...). */
    public AbstractField setDialog(String dialog, String[] params) {
        this.dialog = dialog;
        this.dialogParams = params;
        return this;
    }

    /** The onclick attribute that opens the dialog, or "" when there is none. */
    protected String dialogAttr() {
        if (dialog == null)
            return "";
        String args = Arrays.stream(dialogParams).map(p -> ",'" + escape(p) + "'").collect(Collectors.joining());
        return String.format(" onclick=\"%s('%s'%s)\"", escape(dialog), escape(field), args);
    }

    /** The record of the nearest owner holding a data set (a form's record, a grid's current record). */
    public DataRow current() {
        DataSetSource source = findOwner(DataSetSource.class);
        DataRow row = source == null ? null : source.getDataSet().map(DataSet::current).orElse(null);
        return row == null ? new DataRow() : row;
    }

    public String getString() {
        return current().getString(field);
    }

    public boolean getBoolean() {
        return current().getBoolean(field);
    }

    /** Sets the value of each of the field's inputs that source knows (source answers null when it does not). */
    public void readValue(DataRow row, Function<String, String> source) {
        String value = source.apply(field);
        if (value != null)
            row.setValue(field, value);
    }

    /** Writes the grid cell of the record, as a link where createUrl is set. */
    public void outputCell(HtmlWriter html, DataRow record) {
        if (buildUrl != null) {
            UrlRecord url = new UrlRecord();
            buildUrl.buildUrl(record, url);
            html.print("<a href=\"%s\"%s%s>", escape(url.getUrl()),
                    url.getTarget() == null ? "" : " target=\"" + escape(url.getTarget()) + "\"",
                    url.getOnclick() == null ? "" : " onclick=\"" + escape(url.getOnclick()) + "\"");
        }
        if (buildText != null)
            buildText.outputText(record, html);
        else
            html.print(getText(record));
        if (buildUrl != null)
            html.print("</a>");
    }

    /** The HTML of the field's value in a grid cell. */
    protected String getText(DataRow record) {
        return escape(record.getString(field));
    }

    /** Writes the field as a labelled input of a form, holding the value of the form's record. */
    @Override
    public void output(HtmlWriter html) {
        if (hidden) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", escape(field), escape(field),
                    escape(current().getString(field)));
            return;
        }
        html.print("<div class=\"field\"><label for=\"%s\">%s%s</label>", escape(field), escape(name),
                required || showStar ? "<em>*</em>" : "");
        outputInput(html, current());
        if (mark != null)
            html.print("<span class=\"mark\">%s</span>", escape(mark));
        html.println("</div>");
    }

    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s%s>", escape(field), escape(field),
                escape(row.getString(field)), inputAttrs(), dialogAttr());
    }

    /** readonly, required, autofocus, placeholder and pattern, each where set. */
    protected String inputAttrs() {
        return (readonly ? " readonly" : "") + (required ? " required" : "") + (autofocus ? " autofocus" : "")
                + (placeholder == null ? "" : " placeholder=\"" + escape(placeholder) + "\"")
                + (pattern == null ? "" : " pattern=\"" + escape(pattern) + "\"");
    }
}

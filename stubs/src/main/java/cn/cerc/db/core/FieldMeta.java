// Stand-in for the summer framework's field description: the code of one column of a DataRow or DataSet, and the
// function that gives its text, where one is set.
package cn.cerc.db.core;

import java.io.Serializable;
import java.util.function.Function;

public class FieldMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private String name;
    private transient Function<DataCell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    /** The text of the field in a record is what onGetText gives for its cell (see DataRow.getText). */
    public FieldMeta onGetText(Function<DataCell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    /** Whether onGetText gives the field's text. */
    public boolean computed() {
        return onGetText != null;
    }

    /** The text of the field in the record: its value, or what onGetText gives. */
    public String getText(DataRow record) {
        return onGetText == null ? record.getString(code) : onGetText.apply(new DataCell(record, code));
    }
}

// Stand-in for the summer framework's cell: one field of a record, as a field's text function reads it.
package cn.cerc.db.core;

public class DataCell {
    private final DataRow source;
    private final String field;

    public DataCell(DataRow source, String field) {
        this.source = source;
        this.field = field;
    }

    /** The record the cell belongs to. */
    public DataRow source() {
        return source;
    }

    public String field() {
        return field;
    }
}

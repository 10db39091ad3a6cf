// Stand-in for the summer framework's field description: the code of one column of a DataRow or DataSet.
package cn.cerc.db.core;

import java.io.Serializable;

public class FieldMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private String name;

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
}

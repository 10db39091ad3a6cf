// Stand-in for the summer framework's text column of an Excel export: the field (code) and its caption (name).
package cn.cerc.mis.excel.output;

public class StringColumn {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

// Stand-in for the summer framework's variant: a value of any type, handed to the checks that accept or refuse it.
package cn.cerc.db.core;

public class Variant {
    private final Object data;

    public Variant(Object data) {
        this.data = data;
    }

    public Object data() {
        return data;
    }
}

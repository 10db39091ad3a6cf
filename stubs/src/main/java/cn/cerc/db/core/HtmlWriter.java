// Stand-in for the summer framework's HTML writer: the text a component writes, formatted as String.format does.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    /** Adds the text as it is when no arguments are given, else String.format(text, args). */
    public HtmlWriter print(String text, Object... args) {
        builder.append(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    public HtmlWriter println(String text, Object... args) {
        return print(text, args).print("\n");
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}

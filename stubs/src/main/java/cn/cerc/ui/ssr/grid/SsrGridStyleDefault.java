// Stand-in for the summer framework's default style of a server-rendered grid: makes its columns.
package cn.cerc.ui.ssr.grid;

import static cn.cerc.ui.core.UIComponent.escape;

public class SsrGridStyleDefault {

    /** The number of the record in its data set. */
    public GridBlock getIt() {
        return new GridBlock("序", "_it_", 2, row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public GridBlock getString(String title, String field, int width) {
        return new GridBlock(title, field, width, row -> escape(row.getString(field)));
    }

    public GridBlock getDatetime(String title, String field) {
        return getString(title, field, 8);
    }

    public GridBlock getBoolean(String title, String field, int width) {
        return new GridBlock(title, field, width, row -> row.getBoolean(field) ? "是" : "否");
    }

    /** The name of the constant whose ordinal the field holds. */
    public GridBlock getOption(String title, String field, int width, Enum<?>[] values) {
        return new GridBlock(title, field, width, row -> {
            String value = row.getString(field);
            for (Enum<?> item : values) {
                if (String.valueOf(item.ordinal()).equals(value) || item.name().equals(value))
                    return escape(item.name());
            }
            return escape(value);
        });
    }

    /** A link to the record's content page, whose address the "url" callback gives. */
    public GridBlock getOpera(int width) {
        return new GridBlock("操作", "_opera_", width, row -> "内容");
    }
}

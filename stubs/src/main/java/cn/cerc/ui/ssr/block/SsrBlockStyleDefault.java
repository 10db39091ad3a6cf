// Stand-in for the summer framework's default style of card blocks: makes the items that blocks hold.
package cn.cerc.ui.ssr.block;

import static cn.cerc.ui.core.UIComponent.escape;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** The number of the record in its data set. */
    public VuiBlockItem getIt() {
        return new VuiBlockItem("", false, row -> String.valueOf(row.dataSet().records().indexOf(row) + 1));
    }

    public VuiBlockItem getString(String title, String field) {
        return new VuiBlockItem(title, false, row -> escape(row.getString(field)));
    }

    public VuiBlockItem getRowString(String title, String field) {
        return new VuiBlockItem(title, true, row -> escape(row.getString(field)));
    }

    public VuiBlockItem getRowBoolean(String title, String field) {
        return new VuiBlockItem(title, true, row -> row.getBoolean(field) ? "是" : "否");
    }

    /** A number, inline; toList gives it a text. */
    public VuiBlockItem getNumber(String title, String field) {
        return new VuiBlockItem(title, false, row -> escape(row.getString(field)));
    }

    public VuiBlockItem getRowNumber(String title, String field) {
        return new VuiBlockItem(title, true, row -> escape(row.getString(field)));
    }

    public VuiBlockItem getBoolean(String title, String field) {
        return new VuiBlockItem(title, false, row -> row.getBoolean(field) ? "是" : "否");
    }

    /** A link to the record's content page, whose address url gives. */
    public VuiBlockItem getOpera(Supplier<String> url) {
        return new VuiBlockItem("内容", false, row -> "").url(url);
    }
}

package site.obvoro.common.admin.forms.ui;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.grid.GridBlock;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;

/**
 * The program's style of grid columns: the default ones, and columns whose HTML the page writes itself for the grid's
 * current record.
 */
public class SsrGridStyleCommon extends SsrGridStyleDefault {

    /** A column of the field, whose HTML the supplier gives while the grid's record is current. */
    public GridBlock getCustomString(String title, String field, Supplier<String> text, int width) {
        return new GridBlock(title, field, width, row -> text.get());
    }
}

package site.obvoro.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlockItem;

/**
 * The program's style of card blocks: the default items, and items whose HTML the page writes itself for the
 * card's current record.
 */
public class SsrChunkStyleCommon extends SsrBlockStyleDefault {

    /** An inline item of the field, whose HTML the supplier gives while the card's record is current. */
    public VuiBlockItem getCustomString(String title, String field, Supplier<String> text) {
        return new VuiBlockItem(title, false, row -> text.get());
    }

    /** As getCustomString, on a row of its own. */
    public VuiBlockItem getCustomRowString(String title, String field, Supplier<String> text) {
        return new VuiBlockItem(title, true, row -> text.get());
    }

    /** As getCustomString, without its title. */
    public VuiBlockItem getCustomHideTitle(String title, String field, Supplier<String> text) {
        return new VuiBlockItem("", false, row -> text.get());
    }
}

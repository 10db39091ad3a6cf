// Stand-in for the summer framework's text builder: writes a cell's HTML for one record.
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;

@FunctionalInterface
public interface BuildText {
    void outputText(DataRow record, HtmlWriter html);
}

// Stand-in for the summer framework's link builder: sets the link of a grid cell for one record.
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UrlRecord;

@FunctionalInterface
public interface BuildUrl {
    void buildUrl(DataRow record, UrlRecord url);
}

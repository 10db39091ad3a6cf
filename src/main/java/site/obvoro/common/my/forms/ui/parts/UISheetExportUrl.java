package site.obvoro.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * A sheet of the toolbar: links that export the page's data.
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}

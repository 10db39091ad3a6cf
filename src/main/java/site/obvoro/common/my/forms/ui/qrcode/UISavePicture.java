package site.obvoro.common.my.forms.ui.qrcode;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.my.forms.ui.page.UIPage;

/**
 * A button that saves the element of the page that the selector finds (its text and pictures) as a PNG picture
 * (savePicture in js/savePicture.js).
 */
public class UISavePicture extends UIComponent {
    private String selector = "";
    private String pictureName = "";

    public UISavePicture(UIComponent owner) {
        super(owner);
        UIPage page = findOwner(UIPage.class);
        if (page != null)
            page.addScriptFile("js/savePicture.js");
    }

    public UISavePicture setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    public UISavePicture setPictureName(String pictureName) {
        this.pictureName = pictureName;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"button\" class=\"savePicture\" data-selector=\"%s\" data-name=\"%s\" "
                + "onclick=\"savePicture(this.dataset.selector, this.dataset.name)\">保存图片</button>", escape(selector),
                escape(pictureName));
    }
}

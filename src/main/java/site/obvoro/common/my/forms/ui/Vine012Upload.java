package site.obvoro.common.my.forms.ui;

import cn.cerc.mis.core.IForm;

/**
 * The page of the forms where pictures of documents are uploaded (see UIEnclosureDom): a UICustomPage that loads
 * the picture viewer and the attachment page functions.
 */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
        addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
    }
}

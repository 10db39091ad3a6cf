// Stand-in for the summer framework's page base: the root component of a page, belonging to the form that shows it.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final IForm form;

    protected AbstractPage(IForm form) {
        super(null);
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }
}

package site.obvoro.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import site.obvoro.common.my.forms.ui.page.UIPage;

/**
 * The place (an element of the id) where a front-end component of the platform (see config.AuiConfig) draws
 * itself from the data the page hands it.
 */
public class UIVersionReact extends UIComponent {

    public UIVersionReact(UIComponent owner, String id) {
        super(owner);
        setId(id);
    }

    /** Loads the component and has it draw itself here from props once the page is loaded. */
    public UIVersionReact addReact(String component, DataRow props) {
        UIPage page = findOwner(UIPage.class);
        page.addScriptFile("aui/" + component + ".js");
        page.addScriptCode(html -> html.println("%s(document.getElementById('%s'), %s);", component, getId(),
                props.json().replace("</", "<\\/")));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div%s></div>", attrs());
    }
}

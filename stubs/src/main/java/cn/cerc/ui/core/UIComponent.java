// Stand-in for the summer framework's component: a node of the page with an owner and children, an id and a
// css class, that writes its own HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String id;
    private String cssClass;
    private String role;

    public UIComponent(UIComponent owner) {
        if (owner != null)
            owner.addComponent(this);
    }

    public UIComponent getOwner() {
        return owner;
    }

    /** Moves the component to another owner, at the end of its children. */
    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = null;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    public UIComponent addComponent(UIComponent component) {
        component.owner = this;
        components.add(component);
        return this;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    /** The nearest owner (this excluded) that is of the given type, or null. */
    @SuppressWarnings("unchecked")
    public <T> T findOwner(Class<T> clazz) {
        UIComponent item = owner;
        while (item != null && !clazz.isInstance(item))
            item = item.owner;
        return (T) item;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public UIComponent setRole(String role) {
        this.role = role;
        return this;
    }

    /** The form of the page this component is on, or null outside a page. */
    protected IForm findForm() {
        IPage page = this instanceof IPage item ? item : findOwner(IPage.class);
        return page == null ? null : page.getForm();
    }

    /** Whether the page this component is on is shown on a phone. */
    public boolean isPhone() {
        IForm form = findForm();
        return form != null && new AppClient(form.getRequest()).isPhone();
    }

    /** Writes the children in order; components with their own markup override this. */
    public void output(HtmlWriter html) {
        for (UIComponent item : components)
            item.output(html);
    }

    /** The id, class and role attributes of this component, each only when set. */
    protected String attrs() {
        return (id == null ? "" : " id=\"" + escape(id) + "\"") + (cssClass == null ? "" : " class=\"" + escape(cssClass) + "\"")
                + (role == null ? "" : " role=\"" + escape(role) + "\"");
    }

    public static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}

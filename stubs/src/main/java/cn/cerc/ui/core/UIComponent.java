// Stand-in for the summer framework's component: a node of the page with an owner and children, an id and a
// css class, that writes its own HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String id;
    private String cssClass;
    private String rootLabel;
    private final Map<String, Object> cssProperties = new LinkedHashMap<>();

    /** The owner is set first, so that an owner whose addComponent keeps its children apart still owns them. */
    public UIComponent(UIComponent owner) {
        this.owner = owner;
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

    /** The tag that wraps the children, with the id, class and properties; none when not set. */
    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    /** An attribute of the component's tag; a null value removes it. */
    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            cssProperties.remove(key);
        else
            cssProperties.put(key, value);
        return this;
    }

    public UIComponent setRole(String role) {
        return setCssProperty("role", role);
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

    /**
     * Writes the children in order, in the root tag where one is set; components with their own markup override this.
     */
    public void output(HtmlWriter html) {
        if (rootLabel != null) {
            html.print("<%s%s>", rootLabel, attrs());
        }
        outputText(html);
        for (UIComponent item : components)
            item.output(html);
        if (rootLabel != null && !rootLabel.matches("img|input|br|hr"))
            html.print("</%s>", rootLabel);
    }

    /** Writes what comes before the children; nothing here. */
    protected void outputText(HtmlWriter html) {
    }

    /** The id and class attributes of this component, each only when set, and its other attributes. */
    protected String attrs() {
        StringBuilder sb = new StringBuilder();
        sb.append(id == null ? "" : " id=\"" + escape(id) + "\"")
                .append(cssClass == null ? "" : " class=\"" + escape(cssClass) + "\"");
        for (var item : cssProperties.entrySet())
            sb.append(String.format(" %s=\"%s\"", item.getKey(), escape(String.valueOf(item.getValue()))));
        return sb.toString();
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

// Stand-in for the summer framework's HTML element: a tag with its attributes (class, style, others such as onclick),
// its text and its children (none for a void element such as input or img). T is the element's own class, so that
// setters chain.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class UIElement<T extends UIElement<T>> extends UIComponent {
    private String text;

    protected UIElement(UIComponent owner, String tag) {
        super(owner);
        setRootLabel(tag);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    @Override
    public T setId(String id) {
        super.setId(id);
        return self();
    }

    @Override
    public T setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return self();
    }

    @Override
    public T setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return self();
    }

    public T setCssStyle(String style) {
        return setCssProperty("style", style);
    }

    public T setOnclick(String script) {
        return setCssProperty("onclick", script);
    }

    public T setName(String name) {
        return setCssProperty("name", name);
    }

    public String getText() {
        return text;
    }

    /** The element's text, written (escaped) before its children. */
    public T setText(String text) {
        this.text = text;
        return self();
    }

    @Override
    protected void outputText(HtmlWriter html) {
        if (text != null)
            html.print(escape(text));
    }
}

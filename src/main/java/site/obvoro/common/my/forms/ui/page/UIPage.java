package site.obvoro.common.my.forms.ui.page;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.AbstractPage;

/**
 * A page of a form: the root of its components, with the style sheets and scripts it loads from /static/ and the
 * script code it runs.
 */
public abstract class UIPage extends AbstractPage {
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();

    public UIPage(IForm form) {
        super(form);
    }

    /** A file under /static/, for example "css/page.css"; each file is linked once. */
    public void addCssFile(String file) {
        if (!cssFiles.contains(file))
            cssFiles.add(file);
    }

    /** A style sheet of the page's own, under /static/ as the others. */
    public void addOriginalCssFile(String file) {
        addCssFile(file);
    }

    public void addScriptFile(String file) {
        if (!scriptFiles.contains(file))
            scriptFiles.add(file);
    }

    /** Script code the page runs once loaded, written by the given function. */
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    protected void outputCssFiles(HtmlWriter html) {
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"/static/%s\">", escape(file));
    }

    protected void outputScripts(HtmlWriter html) {
        for (String file : scriptFiles)
            html.println("<script src=\"/static/%s\"></script>", escape(file));
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> code : scriptCodes)
                code.accept(html);
            html.println("</script>");
        }
    }
}

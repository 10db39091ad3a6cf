package site.obvoro.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * The platform's front-end components that pages hand their data to (UIVersionReact): each is the script
 * static/aui/{name}.js, which defines the function {name}(element, props).
 */
@Component
public class AuiConfig {
    /** The board of a queueing site's data. */
    public final String FrmLineUpSpaceKanban = "FrmLineUpSpaceKanban";
}

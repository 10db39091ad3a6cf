// Stand-in for the summer framework's redirect: a page that sends the browser to another form, with parameters.
package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public RedirectPage put(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(url);
        for (var entry : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(getUrl());
        return null;
    }
}

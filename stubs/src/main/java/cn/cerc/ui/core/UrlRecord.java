// Stand-in for the summer framework's link record: an address and its parameters, URL-encoded (or a whole href),
// with the target and click script of its link.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private String target;
    private String href;
    private String onclick;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The site given as a format and its arguments. */
    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    /** The whole address of the link (a "javascript:" call, for instance), used instead of site and parameters. */
    public UrlRecord setHref(String href) {
        this.href = href;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public UrlRecord setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public String getUrl() {
        if (href != null)
            return href;
        StringBuilder sb = new StringBuilder(site);
        for (var item : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? "?" : "&").append(item.getKey()).append('=')
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    /** Builds a record from its site and parameters. */
    public static class Builder {
        private final UrlRecord url = new UrlRecord();

        private Builder(String site) {
            url.setSite(site);
        }

        public Builder put(String key, Object value) {
            url.putParam(key, value == null ? "" : value.toString());
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }
}

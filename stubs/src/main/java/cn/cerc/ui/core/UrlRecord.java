// Stand-in for the summer framework's link record: an address and its parameters, URL-encoded.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private String target;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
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

    public String getUrl() {
        StringBuilder sb = new StringBuilder(site);
        for (var item : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? "?" : "&").append(item.getKey()).append('=')
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}

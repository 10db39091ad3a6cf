// Stand-in for the summer framework's client: which device the request comes from.
package cn.cerc.mis.core;

import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    public static final String phone = "phone";
    public static final String pc = "pc";
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** "phone" for a phone User-Agent or a device=phone parameter, else "pc". */
    public String getDevice() {
        if (request == null)
            return pc;
        String device = request.getParameter("device");
        if (device != null && !device.isEmpty())
            return device;
        String agent = request.getHeader("User-Agent");
        if (agent != null && agent.matches("(?i).*(android|iphone|ipod|mobile|windows phone).*"))
            return phone;
        return pc;
    }

    public boolean isPhone() {
        return phone.equals(getDevice());
    }

    public String getId() {
        return request == null ? "" : request.getSession(true).getId();
    }
}

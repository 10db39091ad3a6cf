// Stand-in for the summer framework's web host, part 2: serves /static/* from the class path folder static/ (and
// the webjars' files).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class StaticServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        if (path == null || path.contains("..")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream file = StaticServlet.class.getResourceAsStream("/static" + path);
        // /static/webjars/* are the files of the served front-end packages (webjars) on the class path
        try (InputStream in = file != null ? file : StaticServlet.class.getResourceAsStream("/META-INF/resources" + path)) {
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = getServletContext().getMimeType(path);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            if (type != null && (type.startsWith("text/") || type.contains("javascript")))
                resp.setCharacterEncoding("UTF-8");
            in.transferTo(resp.getOutputStream());
        }
    }
}

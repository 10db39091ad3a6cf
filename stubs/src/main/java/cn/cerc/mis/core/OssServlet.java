// Stand-in for the platform's file server, part of the web host: serves /oss/{name}, a file kept in GridFS (MongoOSS).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;

import cn.cerc.db.mongo.MongoOSS;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class OssServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        try (InputStream in = MongoOSS.download(name)) {
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = getServletContext().getMimeType(name);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            in.transferTo(resp.getOutputStream());
        }
    }
}

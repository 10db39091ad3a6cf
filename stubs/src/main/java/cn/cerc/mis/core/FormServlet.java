// Stand-in for the summer framework's web host, part 1: runs /forms/FrmName[.method] on a new form bean, and
// serves /forms/{folder}/{file}, a file kept in GridFS.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormServlet.class);
    private final Map<String, String> beans = new HashMap<>();

    public FormServlet(ApplicationContext context) {
        for (String name : context.getBeanNamesForType(IForm.class))
            beans.put(context.getType(name).getSimpleName(), name);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        if (path.contains("/")) {
            sendFile(path, resp);
            return;
        }
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        String funcCode = dot < 0 ? "execute" : path.substring(dot + 1);
        String beanName = beans.get(formId);
        if (beanName == null || funcCode.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown form: " + path);
            return;
        }
        IForm form = (IForm) Application.getContext().getBean(beanName);
        if (!"_call".equals(funcCode) && AbstractForm.findMethod(form.getClass(), funcCode) == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown method: " + path);
            return;
        }
        form.setRequest(req);
        form.setResponse(resp);
        form.setSession(Application.signedInSession());
        try {
            String text = form._call(funcCode);
            if (text != null && !resp.isCommitted()) {
                if (text.startsWith("redirect:")) {
                    resp.sendRedirect(text.substring("redirect:".length()));
                } else {
                    resp.setContentType("text/html;charset=UTF-8");
                    resp.getWriter().write(text);
                }
            }
        } catch (PageNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            log.error("{}: {}", path, e.getMessage(), e);
            if (!resp.isCommitted()) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write("<!DOCTYPE html><html><body><p role=\"alert\">"
                        + cn.cerc.ui.core.UIComponent.escape(String.valueOf(e.getMessage())) + "</p></body></html>");
            }
        }
    }

    /** A path with a folder names a file kept in GridFS (MongoOSS), as the pictures of attachments are. */
    private void sendFile(String name, HttpServletResponse resp) throws IOException {
        try (java.io.InputStream in = cn.cerc.db.mongo.MongoOSS.download(name)) {
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no such file: " + name);
                return;
            }
            String type = getServletContext().getMimeType(name);
            resp.setContentType(type == null ? "application/octet-stream" : type);
            in.transferTo(resp.getOutputStream());
        }
    }
}

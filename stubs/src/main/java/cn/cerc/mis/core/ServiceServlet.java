// Stand-in for the summer framework's web host, part 4: POST /services/SvrName.method with a DataSet in JSON.
package cn.cerc.mis.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** Runs the service as ServiceSign.callLocal does and answers its DataSet in JSON. */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        DataSet dataIn = new DataSet().setJson(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        DataSet dataOut = new ServiceSign(id).callLocal(Application.signedInSession(), dataIn).dataOut();
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(dataOut.json());
    }
}

// Stand-in for the summer framework's form: a page class that the host creates per request.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {
    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    void setSession(ISession session);

    /** Runs the page method funcCode and writes its page; see AbstractForm.callDefault. */
    String _call(String funcCode) throws Exception;
}

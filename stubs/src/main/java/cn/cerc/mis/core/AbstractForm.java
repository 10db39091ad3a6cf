// Stand-in for the summer framework's form base: request, response, session and the call of a page method.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private AppClient client;

    public abstract IPage execute() throws Exception;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = new AppClient(request);
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public AppClient getClient() {
        if (client == null)
            client = new AppClient(request);
        return client;
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }

    public String getId() {
        return getClass().getSimpleName();
    }

    public String getName() {
        Webform webform = getClass().getAnnotation(Webform.class);
        return webform == null ? getClass().getSimpleName() : webform.name();
    }

    /**
     * Finds the public method without arguments named funcCode, runs it and writes the page it returns (a method
     * declared to return Object may answer a page, a text or nothing).
     */
    public String callDefault(String funcCode) throws Exception {
        Method method = findMethod(getClass(), funcCode);
        if (method == null)
            throw new PageNotFoundException(getClass().getSimpleName() + "." + funcCode);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause)
                throw cause;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result == null ? null : result.toString();
    }

    public static Method findMethod(Class<?> clazz, String funcCode) {
        try {
            Method method = clazz.getMethod(funcCode);
            return IPage.class.isAssignableFrom(method.getReturnType()) || method.getReturnType() == String.class
                    || method.getReturnType() == Object.class ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }
}

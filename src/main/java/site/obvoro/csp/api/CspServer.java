package site.obvoro.csp.api;

import cn.cerc.mis.core.Application;

/**
 * The CSP server (users and companies). Its services are this program's own beans: target hands back
 * the bean that implements the interface.
 */
public class CspServer {
    public static <T> T target(Class<T> clazz) {
        var beans = Application.getContext().getBeansOfType(clazz);
        if (beans.isEmpty())
            throw new IllegalStateException(String.format("CSP service %s is not available", clazz.getSimpleName()));
        return beans.values().iterator().next();
    }
}

package site.obvoro.dpl.api;

import cn.cerc.mis.core.Application;

/**
 * The DPL server (the shared data platform). Its services are this program's own beans: target hands back
 * the bean that implements the interface.
 */
public class DplServer {
    public static <T> T target(Class<T> clazz) {
        var beans = Application.getContext().getBeansOfType(clazz);
        if (beans.isEmpty())
            throw new IllegalStateException(String.format("DPL service %s is not available", clazz.getSimpleName()));
        return beans.values().iterator().next();
    }
}

// Stand-in for the summer framework's plugin lookup: the Spring bean that implements a plugin interface, if any.
package cn.cerc.mis.plugins;

import java.util.Optional;

import cn.cerc.mis.core.Application;

public class PluginFactory {
    public static <T extends Plugin> Optional<T> getPlugin(Object owner, Class<T> clazz) {
        if (Application.getContext() == null)
            return Optional.empty();
        return Application.getContext().getBeansOfType(clazz).values().stream().filter(item -> item != owner).findFirst();
    }
}

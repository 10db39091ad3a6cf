// Stand-in for the summer framework's access to a Spring bean by type.
package cn.cerc.db.core;

import cn.cerc.mis.core.Application;

public class SpringBean {
    public static <T> T get(Class<T> clazz) {
        return Application.getBean(clazz);
    }
}

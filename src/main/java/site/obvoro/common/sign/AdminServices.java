/*
 * Holds ServiceSign constants for two admin services. Each nested class names a service, and each
 * field wraps the string "Service.method". The sign carries that string, so the string, not the
 * field name, decides the target.
 */
package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of site.obvoro.common.admin.services, named as their callers name them.
 */
public class AdminServices {

    public static class SvrCarResourceAuthBase {
        public static final ServiceSign batchSave = new ServiceSign("SvrCarResourceAuthBase.batchSave");
        public static final ServiceSign list = new ServiceSign("SvrCarResourceAuthBase.list");
    }

    public static class SvrDriverResourceAuth {
        public static final ServiceSign batchSave = new ServiceSign("SvrDriverResourceAuth.batchSave");
        public static final ServiceSign list = new ServiceSign("SvrDriverResourceAuth.list");
        public static final ServiceSign search = new ServiceSign("SvrDriverResourceAuth.search");
    }
}

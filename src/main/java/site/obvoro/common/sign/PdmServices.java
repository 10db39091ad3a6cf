package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of site.obvoro.common.pdm.services, named as their callers name them.
 */
public class PdmServices {

    public static class SvrCusSales {
        public static final ServiceSign getCusBySalesCode = new ServiceSign("SvrCusSales.getCusBySalesCode");
    }

    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("SvrDept.download");
    }

    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
    }
}

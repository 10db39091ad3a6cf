package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of site.obvoro.common.manufacture.services, named as their callers name them.
 */
public class ManufactureServices {

    public static class TAppProcDepute {
        public static final ServiceSign Search_ProcDeputeBDetail = new ServiceSign("TAppProcDepute.Search_ProcDeputeBDetail");
    }
}

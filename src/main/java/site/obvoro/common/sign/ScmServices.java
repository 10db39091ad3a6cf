package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of site.obvoro.common.scm.services, named as their callers name them.
 */
public class ScmServices {

    public static class TAppSupInfo {
        public static final ServiceSign DownLoadSingle_1 = new ServiceSign("TAppSupInfo.DownLoadSingle_1");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign getSupAsShortName = new ServiceSign("TAppSupInfo.getSupAsShortName");
    }
}

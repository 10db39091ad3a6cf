package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of site.obvoro.common.person.services, named as their callers name them.
 */
public class HrServices {

    public static class SvrPhrPosition {
        public static final ServiceSign append = new ServiceSign("SvrPhrPosition.append");
        public static final ServiceSign getCode = new ServiceSign("SvrPhrPosition.getCode");
    }
}

package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the third-party check services (identity, bank card), named as their callers name them.
 */
public class ApiServices {

    public static class SvrIdentityCheck {
        public static final ServiceSign execute = new ServiceSign("SvrIdentityCheck.execute");
    }

    public static class SvrQueryBankByCard {
        public static final ServiceSign execute = new ServiceSign("SvrQueryBankByCard.execute");
    }
}

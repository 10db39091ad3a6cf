package site.obvoro.common.pdm.utils;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.services.options.corp.CorpOption;

public class PdmTools {

    /**
     * Whether users see only the departments granted to them (table UserAccredit): the company option
     * EnableUserAccredit is "on".
     */
    public static boolean enableUserAccredit(IHandle handle) {
        return "on".equals(CorpOption.read(handle, handle.getCorpNo(), "EnableUserAccredit"));
    }
}

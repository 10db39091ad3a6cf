package site.obvoro.common.admin.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;

/**
 * The place of the handle's corp in its group, from the company option MyGroupCorpNo.
 */
public class CompanyGroupInfo {
    private final String corpNo;
    private final String groupCorpNo;

    public CompanyGroupInfo(IHandle handle) {
        this.corpNo = handle.getCorpNo();
        this.groupCorpNo = Application.getBean(MyGroupCorpNo.class).getValue(handle);
    }

    /** The corp belongs to a group that another corp heads. */
    public boolean isChildCorp() {
        return !Utils.isEmpty(groupCorpNo) && !groupCorpNo.equals(corpNo);
    }

    /** The corp heads its group. */
    public boolean isGroupCorp() {
        return corpNo.equals(groupCorpNo);
    }
}

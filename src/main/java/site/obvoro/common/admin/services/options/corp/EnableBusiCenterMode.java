package site.obvoro.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.services.CompanyGroupInfo;

/**
 * Business-center mode of a group ("on" or not): the group corp keeps the shared data, its child corps
 * only read it.
 */
@Component
public class EnableBusiCenterMode extends CorpOption {

    /** True when the group of the handle's corp (the corp itself outside a group) has the mode on. */
    public static boolean isOn(IHandle handle) {
        String group = Application.getBean(MyGroupCorpNo.class).getValue(handle);
        String corpNo = Utils.isEmpty(group) ? handle.getCorpNo() : group;
        return "on".equals(Application.getBean(EnableBusiCenterMode.class).getOtherValue(handle, corpNo));
    }

    /** Whether buttons that change shared data are shown: not for a child corp while the mode is on. */
    public static Boolean enableButton(IHandle handle) {
        return !(isOn(handle) && new CompanyGroupInfo(handle).isChildCorp());
    }
}

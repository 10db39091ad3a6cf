package site.obvoro.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.services.cache.OurInfoList;

/**
 * The name that the corp shows on its boards in place of its short name; not set, the short name.
 */
@Component
public class CustomCorpNoShowName extends CorpOption {

    /** The name the handle's corp shows. */
    public static String getShortName(IHandle handle) {
        String value = Application.getBean(CustomCorpNoShowName.class).getValue(handle);
        return Utils.isEmpty(value) ? Application.getBean(OurInfoList.class).getShortName(handle.getCorpNo()) : value;
    }
}

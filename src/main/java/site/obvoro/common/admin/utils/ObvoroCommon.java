package site.obvoro.common.admin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import com.sytenix.npl.forms.ui.UIEnclosureDom;

import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.csp.api.ApiOurInfo;
import site.obvoro.csp.api.CspServer;

/**
 * The corp's place among the companies of the platform.
 */
public class ObvoroCommon {

    /** The child corps of the group that corpNo heads, with their short names. */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
        Map<String, String> result = new LinkedHashMap<>();
        DataSet list = CspServer.target(ApiOurInfo.class).getGroupCompanyList(handle, corpNo);
        for (var row : list) {
            if (!corpNo.equals(row.getString("CorpNo_")))
                result.put(row.getString("CorpNo_"), row.getString("ShortName_"));
        }
        return result;
    }

    /** The child corps of the handle's corp. */
    public static Map<String, String> getSubCorpMap(IHandle handle) {
        return getCorpMap(handle, handle.getCorpNo());
    }

    /** The corp is the service center (the head) of its group. */
    public static boolean isServiceCenter(IHandle handle) {
        return new CompanyGroupInfo(handle).isGroupCorp();
    }

    /** This program is the network-freight edition (UIEnclosureDom.isNetVersion), not the standard one. */
    public static boolean isNetVersion() {
        return UIEnclosureDom.isNetVersion;
    }
}

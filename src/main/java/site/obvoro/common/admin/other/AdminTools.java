package site.obvoro.common.admin.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

import site.obvoro.common.sign.PdmServices;

public class AdminTools {

    /**
     * The code of a department name: the object type of that name under "1005" (departments), made
     * when it does not exist yet.
     */
    public static String getDeptCodeByName(IHandle handle, String deptName) throws ServiceExecuteException {
        return PdmServices.TAppObjType.Append.callLocal(handle, DataRow.of(
                        "PCode_", "1005",
                        "Name_", deptName,
                        "Remark_", "(由部门资料自动建立)",
                        "IgnoreError", true))
                .getHeadOutElseThrow()
                .getString("Code_");
    }
}

// Stand-in for the CSP server's resource-authorisation settings (ApiUserInfoOpenAuthDownload), read from this
// program's table userinfo_open_auth.
package site.obvoro.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalUserInfoOpenAuth implements ApiUserInfoOpenAuthDownload {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.isEmpty() ? dataIn.head().getString("user_code_")
                : dataIn.records().get(0).getString("user_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "userinfo_open_auth");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).build();
        query.openReadonly();
        DataSet result = new DataSet().setOk();
        if (!query.eof())
            result.head().copyValues(query.current()).setValue("user_code_", userCode);
        return result;
    }
}

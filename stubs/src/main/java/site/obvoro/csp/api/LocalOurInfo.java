// Stand-in for the CSP server's company service (ApiOurInfo): groups read from this program's company option
// MyGroupCorpNo (corp_options) and its company table ourinfo.
package site.obvoro.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalOurInfo implements ApiOurInfo {

    @Override
    public DataSet getGroupCompanyList(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.CorpNo_,o.ShortName_ from %s o", "ourinfo");
        query.add("inner join %s c on c.CorpNo_=o.CorpNo_ and c.Code_='MyGroupCorpNo'", "corp_options");
        query.addWhere().eq("c.Value_", corpNo).build();
        query.add("order by o.CorpNo_");
        query.openReadonly();
        return query.setOk();
    }

    @Override
    public DataSet queryIsGroup(IHandle handle, DataSet dataIn) {
        DataSet result = new DataSet().setOk();
        if (getGroupCompanyList(handle, handle.getCorpNo()).locate("CorpNo_", handle.getCorpNo()))
            result.append().setValue("CorpNo_", handle.getCorpNo());
        return result;
    }
}

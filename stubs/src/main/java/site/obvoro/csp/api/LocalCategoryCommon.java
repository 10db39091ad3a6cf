// Stand-in for the CSP server's category service (ApiCategoryCommon): categories read from this program's table category.
package site.obvoro.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalCategoryCommon implements ApiCategoryCommon {

    @Override
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow in = dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,code_,parent_code_,name_,disable_ from %s", "category");
        SqlWhere where = query.addWhere()
                .eq("corp_no_", in.hasValue("corp_no_") ? in.getString("corp_no_") : handle.getCorpNo())
                .eq("parent_code_", in.getString("parent_code_"));
        if (in.hasValue("name_"))
            where.eq("name_", in.getString("name_"));
        if (in.exists("disable_"))
            where.eq("disable_", in.getBoolean("disable_"));
        where.build();
        query.add("order by code_");
        return query.openReadonly().setOk();
    }
}

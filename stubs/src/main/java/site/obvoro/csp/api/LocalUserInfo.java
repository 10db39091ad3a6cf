// Stand-in for the CSP server's user service (ApiUserInfo): users and departments read from this program's tables userinfo and dept.
package site.obvoro.csp.api;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalUserInfo implements ApiUserInfo {
    private static final String USER_FIELDS = "select CorpNo_,Code_,Name_,DeptCode_,Mobile_ from %s";

    @Override
    public DataSet searchDept(IHandle handle, DataSet dataIn) {
        return read(handle, USER_FIELDS, "userinfo", where -> where.eq("CorpNo_", corpNo(handle, dataIn))
                .eq("DeptCode_", in(dataIn).getString("DeptCode_")));
    }

    @Override
    public DataSet searchStaff(IHandle handle, DataSet dataIn) {
        return read(handle, USER_FIELDS, "userinfo", where -> where.eq("CorpNo_", corpNo(handle, dataIn))
                .like("DeptCode_", in(dataIn).getString("DeptCode_"), SqlWhere.LinkOptionEnum.Left));
    }

    @Override
    public DataSet searchAllDept(IHandle handle, DataSet dataIn) {
        return read(handle, "select Code_,Name_,Disable_ from %s", "dept", where -> where.eq("CorpNo_", corpNo(handle, dataIn))
                .like("Code_", in(dataIn).getString("DeptCode_"), SqlWhere.LinkOptionEnum.Left));
    }

    @Override
    public DataSet getUserInfoByCorpCodeAndPhone(IHandle handle, DataSet dataIn) {
        return read(handle, USER_FIELDS, "userinfo", where -> where.eq("CorpNo_", corpNo(handle, dataIn))
                .eq("Mobile_", in(dataIn).getString("Mobile_")));
    }

    @Override
    public DataSet userList(IHandle handle, DataSet dataIn) {
        return read(handle, USER_FIELDS, "userinfo", where -> where.eq("CorpNo_", handle.getCorpNo()));
    }

    /** The request: the first record, as callers send row.toDataSet(), else the head. */
    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }

    private static String corpNo(IHandle handle, DataSet dataIn) {
        return in(dataIn).hasValue("CorpNo_") ? in(dataIn).getString("CorpNo_") : handle.getCorpNo();
    }

    private static DataSet read(IHandle handle, String select, String table, Consumer<SqlWhere> action) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(select, table);
        SqlWhere where = query.addWhere();
        action.accept(where);
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }
}

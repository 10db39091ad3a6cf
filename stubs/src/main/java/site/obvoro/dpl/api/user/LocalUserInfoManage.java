// Stand-in for the DPL server's user service (ApiUserInfoManage): users kept in this program's userinfo table.
package site.obvoro.dpl.api.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalUserInfoManage implements ApiUserInfoManage {

    @Override
    public DataSet importUser(IHandle handle, DataSet dataIn) {
        DataRow in = in(dataIn);
        String corpNo = in.getString("corpNo");
        MysqlQuery user = new MysqlQuery(handle);
        user.add("select * from %s", "userinfo");
        user.addWhere().eq("CorpNo_", corpNo).eq("Mobile_", in.getString("mobile")).build();
        user.open();
        if (user.eof()) {
            MysqlQuery last = new MysqlQuery(handle);
            last.add("select Code_ from %s", "userinfo");
            last.addWhere().eq("CorpNo_", corpNo).eq("char_length(Code_)", corpNo.length() + 4).build();
            last.add("order by Code_ desc limit 1");
            last.openReadonly();
            int seq = last.eof() ? 1 : Integer.parseInt(last.getString("Code_").substring(corpNo.length())) + 1;
            user.append().setValue("CorpNo_", corpNo).setValue("Code_", String.format("%s%04d", corpNo, seq))
                    .setValue("Name_", in.getString("name_")).setValue("Mobile_", in.getString("mobile"));
            user.post();
        }
        return new DataSet().append().setValue("userCode", user.getString("Code_")).setOk();
    }

    @Override
    public DataSet updateDriverPhone(IHandle handle, DataSet dataIn) {
        DataRow in = in(dataIn);
        MysqlQuery user = new MysqlQuery(handle);
        user.add("select * from %s", "userinfo");
        user.addWhere().eq("Code_", in.getString("UserCode_")).build();
        user.open();
        if (user.eof())
            return new DataSet().setError().setMessage(String.format("用户 %s 不存在", in.getString("UserCode_")));
        user.setValue("Mobile_", in.getString("Mobile_"));
        user.post();
        return new DataSet().setOk();
    }

    /** The request: the first record, as callers send row.toDataSet(), else the head. */
    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }
}

/*
 * Answers supplier lookups in supinfo for the handle's corp. Download expects one match by Code_,
 * and DownLoadSingle_1 reuses it and also copies the found row into the head. getSupAsShortName
 * lists every match by ShortName_. All three go through open.
 */
package site.obvoro.common.scm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/**
 * Suppliers of the corp (table supinfo).
 */
@Component
public class TAppSupInfo implements IService {

    @DataValidate(value = "Code_", name = "供应商代码", message = "%s 不能为空")
    public DataSet Download(IHandle handle, DataRow headIn) {
        DataSet dataOut = open(handle, "Code_", headIn.getString("Code_"));
        // A miss answers a fresh DataSet holding just the message instead of the empty query, and
        // setOk is skipped.
        if (dataOut.eof())
            return new DataSet().setMessage(String.format(Lang.as("供应商 %s 不存在"), headIn.getString("Code_")));
        return dataOut.setOk();
    }

    /** The supplier Code_ in the head of the answer. */
    @DataValidate(value = "Code_", name = "供应商代码", message = "%s 不能为空")
    public DataSet DownLoadSingle_1(IHandle handle, DataRow headIn) {
        DataSet dataOut = Download(handle, headIn);
        // Only a successful answer is copied; the current record's values go into the head.
        if (dataOut.isOk())
            dataOut.head().copyValues(dataOut.current());
        return dataOut;
    }

    /** The suppliers of the short name ShortName_. */
    @DataValidate(value = "ShortName_", name = "供应商简称", message = "%s 不能为空")
    public DataSet getSupAsShortName(IHandle handle, DataRow headIn) {
        // No match still answers ok, with no rows.
        return open(handle, "ShortName_", headIn.getString("ShortName_")).setOk();
    }

    /**
     * Filters on CorpNo_ and on one column whose name the callers here fix; value is matched for
     * equality.
     */
    private static DataSet open(IHandle handle, String field, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(field, value).build();
        query.openReadonly();
        return query;
    }
}

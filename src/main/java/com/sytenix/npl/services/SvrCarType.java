/*
 * Serves the corp's car types from p_car_type. search and download read code_, name_ and enable_
 * through the shared open helper, while append adds a type by name or returns the one that already
 * has that name. Every public method first picks its input row with in(), so a caller may send its
 * fields in the head or in the first record. execute and downloadByName only forward to append and
 * download.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.dpl.api.car.ApiCarType;
import site.obvoro.dpl.api.car.ApiCarTypeAppend;

/**
 * The car types of the corp (CarTypeEntity, table p_car_type). Its functions take their fields from the head,
 * or from the first record as the data platform's callers send them.
 */
@Component
public class SvrCarType implements IService, ApiCarType, ApiCarTypeAppend {

    @Override
    @Description("查询车辆类型")
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = in(dataIn);
        MysqlQuery query = open(handle, headIn);
        // With max_record set, rows are cut from the end of the code-ordered set until it fits:
        // for example, 12 rows with max_record 10 lose the last two, and max_record 0 leaves none.
        // first() then puts the cursor back on the top row.
        if (headIn.hasValue("max_record")) {
            while (query.size() > headIn.getInt("max_record")) {
                query.last();
                query.delete();
            }
            query.first();
        }
        return query.setOk();
    }

    @Override
    @Description("根据代码或名称查询车辆类型")
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataRow headIn = in(dataIn);
        // Either code_ or name_ is enough. When both are given, a type must match both.
        if (!headIn.hasValue("code_") && !headIn.hasValue("name_"))
            return new DataSet().setError().setMessage(Lang.as("车辆类型代码不允许为空"));
        return open(handle, headIn).setOk();
    }

    @Override
    @Description("根据名称查询车辆类型")
    public DataSet downloadByName(IHandle handle, DataSet dataIn) {
        return download(handle, dataIn);
    }

    @Override
    @Description("增加车辆类型，已有同名类型时返回该类型")
    public DataSet append(IHandle handle, DataSet dataIn) {
        DataRow headIn = in(dataIn);
        String name = headIn.getString("name_").trim();
        if (Utils.isEmpty(name))
            return new DataSet().setError().setMessage(Lang.as("车辆类型名称不允许为空"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_type");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.open();
        // locate leaves the cursor on the found row, so an existing name is returned as stored and
        // nothing is written.
        if (!query.locate("name_", name)) {
            int maxCode = 1000;
            // The new code is one above the largest numeric code, with 1000 as the floor, and a
            // non-numeric code counts as 1000. Codes 1001, 1005 and A7 give 1006, and an empty
            // table gives 1001.
            for (DataRow row : query)
                maxCode = Math.max(maxCode, Utils.strToIntDef(row.getString("code_"), 1000));
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("code_", String.valueOf(maxCode + 1));
            query.setValue("name_", name);
            // enable_ defaults to true when the caller leaves it out.
            query.setValue("enable_", !headIn.exists("enable_") || headIn.getBoolean("enable_"));
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current(), "code_", "name_", "enable_");
        return dataOut.setOk();
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        return append(handle, dataIn);
    }

    /**
     * An empty dataIn means the fields are in its head. Otherwise the first record is used and the
     * head is ignored.
     */
    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }

    private static MysqlQuery open(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select code_,name_,enable_ from %s", "p_car_type");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_"))
            where.eq("code_", headIn.getString("code_"));
        if (headIn.hasValue("name_"))
            where.eq("name_", headIn.getString("name_").trim());
        where.build();
        query.add("order by code_");
        return query.openReadonly();
    }
}

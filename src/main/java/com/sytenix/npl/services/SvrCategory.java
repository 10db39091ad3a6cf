/*
 * Keeps the corp's categories in a tree in which a child's code is its parent's code followed by a
 * numeric suffix. Reads go through the open helper, which scopes rows to the corp and lets each
 * caller add its own conditions. append adds a category under a parent or returns the same-named
 * one. syncAppend runs append here, then in each child corp of the group with the code it got
 * here.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.common.sign.FplServices;

/**
 * The categories of the corp (CategoryEntity, table category), such as its vehicle energy types.
 */
@Component
public class SvrCategory implements IService {

    @Description("根据代码查询类别")
    @DataValidate(value = "code_", name = "类别代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        return open(handle, where -> where.eq("code_", headIn.getString("code_"))).setOk();
    }

    @Description("根据名称查询类别")
    @DataValidate(value = "name_", name = "类别名称")
    public DataSet getCategoryByName(IHandle handle, DataRow headIn) {
        // The name is trimmed before matching, and parent_code_ narrows the match when several
        // parents hold the same name.
        return open(handle, where -> {
            where.eq("name_", headIn.getString("name_").trim());
            if (headIn.hasValue("parent_code_"))
                where.eq("parent_code_", headIn.getString("parent_code_"));
        }).setOk();
    }

    @Description("增加类别，上级下已有同名类别时返回该类别")
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码"),
            @DataValidate(value = "name_", name = "类别名称") })
    public DataSet append(IHandle handle, DataRow headIn) {
        String parentCode = headIn.getString("parent_code_");
        String name = headIn.getString("name_").trim();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "category");
        query.addWhere().eq("parent_code_", parentCode).build();
        query.open();
        // codes are numbered over all corps, so that none takes the code of a common category (corp 000000)
        if (!query.locate("corp_no_;name_", handle.getCorpNo(), name)) {
            int maxCode = 1000;
            // The suffix is the part of the code after the parent's prefix, up to ten characters,
            // and the new one is one above the largest, with a floor of 1000. Under parent 12,
            // codes 121001 and 121003 give 121004, and no children give 121001.
            for (DataRow row : query)
                maxCode = Math.max(maxCode, Utils.strToIntDef(Utils.copy(row.getString("code_"), parentCode.length() + 1, 10), 1000));
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            // A code_ handed in wins over the generated one, which is how syncAppend gives child
            // corps the code made here.
            query.setValue("code_", headIn.hasValue("code_") ? headIn.getString("code_") : parentCode + (maxCode + 1));
            query.setValue("parent_code_", parentCode);
            query.setValue("name_", name);
            query.setValue("disable_", headIn.getBoolean("disable_"));
            query.post();
        }
        DataSet dataOut = new DataSet();
        // query.current() is the found row or the one just posted, so the reply has the same
        // fields either way.
        dataOut.append().current().copyValues(query.current(), "code_", "parent_code_", "name_", "disable_");
        return dataOut.setOk();
    }

    @Description("增加类别，并以同一代码同步至集团的各子公司")
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码"),
            @DataValidate(value = "name_", name = "类别名称") })
    public DataSet syncAppend(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet dataOut = append(handle, headIn);
        // The row sent to the children takes name_ and code_ from the local result, so they get
        // the code stored here even when the category already existed.
        DataRow row = DataRow.of("parent_code_", headIn.getString("parent_code_"), "name_", dataOut.getString("name_"),
                "code_", dataOut.getString("code_"), "disable_", headIn.getBoolean("disable_"));
        MysqlQuery children = new MysqlQuery(handle);
        children.add("select CorpNo_ from %s", "corp_options");
        // Child corps are those whose MyGroupCorpNo option names this corp, and the corp itself is
        // excluded.
        children.addWhere().eq("Code_", MyGroupCorpNo.class.getSimpleName()).eq("Value_", handle.getCorpNo())
                .neq("CorpNo_", handle.getCorpNo()).build();
        children.openReadonly();
        for (DataRow child : children)
            FplServices.SvrCategory.append.callRemote(new RemoteToken(handle, child.getString("CorpNo_")), row).elseThrow();
        return dataOut;
    }

    private static MysqlQuery open(IHandle handle, Consumer<SqlWhere> action) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select code_,parent_code_,name_,disable_ from %s", "category");
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        // The caller's conditions are added before build, so they join the corp condition in one
        // where clause.
        action.accept(where);
        where.build();
        query.add("order by code_");
        return query.openReadonly();
    }
}

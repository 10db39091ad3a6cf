/*
 * Adds attachment rows through appendRows, which both append and
 * SvrEnclosure.appendAccessorysAndReplacement call; search is handed on to SvrEnclosure.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.PAccessorysEntity;

/**
 * Writes attachments (table p_accessory): a file kept in GridFS, the object it belongs to and its kind.
 */
@Component
public class SvrEnclosureBase implements IService {

    @Description("新增附件")
    public boolean append(IHandle handle, DataSet dataIn) throws DataValidateException {
        return appendRows(handle, dataIn);
    }

    @Description("查询附件")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Reads through SvrEnclosure.search, so only in-use attachments are returned.
        return new SvrEnclosure().search(handle, headIn);
    }

    /** Each record of dataIn (obj_code_, type_, obj_type_, path_, …) becomes an attachment in use. */
    static boolean appendRows(IHandle handle, DataSet dataIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_accessory");
        // where 1=0 opens the table's columns with no rows, so append adds new rows without
        // loading the existing ones.
        query.add("where 1=0");
        query.open();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                // An empty obj_code_ or path_ throws before commit is reached, so no row of dataIn
                // is committed, even though earlier rows were already posted within the
                // transaction.
                if (Utils.isEmpty(row.getString("obj_code_")) || Utils.isEmpty(row.getString("path_")))
                    throw new DataValidateException(Lang.as("附件的对象代码和文件路径不能为空"));
                query.append();
                // Corp, status, creator and time come from the handle and the clock, never from
                // the record; only the listed fields are copied from the record.
                query.setValue("corp_no_", handle.getCorpNo());
                for (String field : new String[] { "obj_code_", "type_", "obj_type_", "file_key_", "path_", "name_",
                        "suffix_", "site_", "scan_type_" })
                    query.setValue(field, row.getValue(field));
                // Every new row starts in use (未删除).
                query.setValue("status_", PAccessorysEntity.Status.未删除.ordinal());
                query.setValue("create_user_", handle.getUserCode());
                query.setValue("create_time_", new cn.cerc.db.core.Datetime());
                query.post();
            }
            tx.commit();
        }
        return true;
    }
}

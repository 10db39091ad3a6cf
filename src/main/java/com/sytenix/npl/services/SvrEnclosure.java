/*
 * Serves the attachments of an object kept in p_accessory. Every read goes through open, which
 * builds one query from the corp, the object code and an optional kind. Deleting and replacing
 * only change status_, so no row is removed. Adding with replacement and choosing a replacement
 * both call replaceInUse on the in-use rows of the same kind before the chosen row is kept or
 * added, so the chosen path stays in use and the older ones of that kind become replaced. The
 * adding itself is done by SvrEnclosureBase.appendRows.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.PAccessorysEntity;

/**
 * Attachments of drivers, cars and captains (table p_accessory). A replaced attachment stays with the status 替换
 * and can be put back in use; a deleted one stays with the status 删除 and is no longer offered.
 */
@Component
public class SvrEnclosure implements IService {

    @Description("查询对象的附件")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Returns only in-use rows. The corp is corp_no_want_ or corp_no_ when the caller sends
        // one, else the handle's.
        return open(handle, headIn, true).setOk();
    }

    @Description("按对象类别查询对象的附件")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet searchNew(IHandle handle, DataRow headIn) {
        // Runs the same query as search; open narrows by obj_type_ whenever the caller sends it.
        return open(handle, headIn, true).setOk();
    }

    @Description("查询本公司对象的附件")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet authSearch(IHandle handle, DataRow headIn) {
        // Overwrites any corp the caller sent, so only the handle's own corp is read.
        headIn.setValue("corp_no_want_", handle.getCorpNo());
        return open(handle, headIn, true).setOk();
    }

    @Description("查询一类证件在用及被替换的附件")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    public DataSet searchAccessorysAndReplacement(IHandle handle, DataRow headIn) {
        // Passing false returns in-use and replaced rows and leaves out deleted ones.
        MysqlQuery query = open(handle, headIn, false);
        // images_path_ is a copy of path_ set on each row of the reply; these rows are not posted.
        for (DataRow row : query)
            row.setValue("images_path_", row.getString("path_"));
        return query.setOk();
    }

    @Description("新增附件，同类证件在用的附件改为被替换")
    public boolean appendAccessorysAndReplacement(IHandle handle, DataSet dataIn) throws DataValidateException {
        // one transaction: a row that appendRows refuses leaves the attachments in use as they were
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                // Fixes the lookup to the handle's corp, which is also the corp appendRows writes
                // under. appendRows copies only its listed fields, so corp_no_want_ never reaches
                // the table.
                row.setValue("corp_no_want_", handle.getCorpNo());
                // The row's own type_ and obj_type_ narrow the lookup, so only attachments of the
                // same kind are replaced. A row without them replaces every in-use attachment of
                // its object, and a row that re-sends a path already in use keeps that row in use.
                replaceInUse(open(handle, row, true), row.getString("path_"));
            }
            // Runs only after the replacements for every row have been posted.
            SvrEnclosureBase.appendRows(handle, dataIn);
            tx.commit();
        }
        return true;
    }

    @Description("把一张附件设为同类证件在用的一张，原在用的改为被替换")
    @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空")
    @DataValidate(value = "path_", name = "文件路径", message = "%s 不能为空")
    public boolean modifyReplacement(IHandle handle, DataRow headIn) {
        headIn.setValue("corp_no_want_", handle.getCorpNo());
        // The chosen path may be in use or replaced. Rows come newest first, so locate takes the
        // newest row with that path.
        MysqlQuery query = open(handle, headIn, false);
        // A path that is unknown or deleted changes nothing, and the method still returns true.
        if (query.locate("path_", headIn.getString("path_"))) {
            // Runs before the chosen row is set and skips that path, so the chosen row ends in use
            // even if it was already in use.
            replaceInUse(open(handle, headIn, true), headIn.getString("path_"));
            query.setValue("status_", PAccessorysEntity.Status.未删除.ordinal());
            query.post();
        }
        return true;
    }

    /** The attachments in use, but the one of the path kept, become replaced ones. */
    private static void replaceInUse(MysqlQuery inUse, String keptPath) {
        // Each in-use row whose path differs from keptPath is posted as replaced; rows that share
        // keptPath are left untouched.
        while (inUse.fetch()) {
            if (!inUse.getString("path_").equals(keptPath)) {
                inUse.setValue("status_", PAccessorysEntity.Status.替换.ordinal());
                inUse.post();
            }
        }
    }

    @Description("删除附件")
    @DataValidate(value = "UID_", name = "附件主键", message = "%s 不能为空")
    public boolean delete(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_accessory");
        // The UID_ is looked up only within the handle's corp; obj_code_ is an extra condition
        // when it is sent.
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", headIn.getLong("UID_"));
        if (headIn.hasValue("obj_code_"))
            where.eq("obj_code_", headIn.getString("obj_code_"));
        where.build();
        query.open();
        // A missing UID_, or one that belongs to another corp or object, throws. A row that is
        // already deleted is still found and set again.
        if (query.eof())
            throw new DataValidateException(String.format(Lang.as("附件 %s 不存在"), headIn.getString("UID_")));
        // The row stays in the table, but open's not-deleted reads no longer return it.
        query.setValue("status_", PAccessorysEntity.Status.删除.ordinal());
        query.post();
        return true;
    }

    /**
     * The attachments of obj_code_ in the corp corp_no_want_ (or corp_no_, else the handle's), narrowed by type_
     * and obj_type_ where given, newest first; those in use, or else those not deleted.
     */
    private static MysqlQuery open(IHandle handle, DataRow headIn, boolean inUse) {
        // The corp is chosen in this order: corp_no_want_, then corp_no_, then the handle's. For
        // example, a headIn that holds only corp_no_ = A reads corp A.
        String corpNo = headIn.hasValue("corp_no_want_") ? headIn.getString("corp_no_want_")
                : headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_accessory");
        SqlWhere where = query.addWhere().eq("corp_no_", corpNo).eq("obj_code_", headIn.getString("obj_code_"));
        if (headIn.hasValue("type_"))
            where.eq("type_", headIn.getInt("type_"));
        if (headIn.hasValue("obj_type_"))
            where.eq("obj_type_", headIn.getInt("obj_type_"));
        // With inUse, only 未删除 rows are kept; without it, any status but 删除 is kept, so replaced
        // rows come too.
        if (inUse)
            where.eq("status_", PAccessorysEntity.Status.未删除.ordinal());
        else
            where.neq("status_", PAccessorysEntity.Status.删除.ordinal());
        where.build();
        // Sorts by highest UID_ first, so the newest attachment leads.
        query.add("order by UID_ desc");
        query.open();
        return query;
    }
}

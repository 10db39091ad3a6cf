package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

/**
 * Object types (table ObjType): a tree of codes, each level four characters longer than its parent.
 */
@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    /**
     * Makes the object type Name_ under PCode_ with the next free code (PCode_ + 1001, 1002, ...) and
     * returns it as Code_ in the head. A name that already exists under PCode_ is refused, unless
     * IgnoreError is set: then its code is returned.
     */
    @Description("增加物件类别")
    @DataValidate(value = "PCode_", name = "上级类别代码")
    @DataValidate(value = "Name_", name = "类别名称")
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String pcode = headIn.getString("PCode_");
        String name = headIn.getString("Name_").trim();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "ObjType");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("PCode_", pcode).build();
        query.open();
        if (query.locate("Name_", name)) {
            DataValidateException.stopRun(String.format(Lang.as("类别名称 %s 已经存在"), name), !headIn.getBoolean("IgnoreError"));
            dataOut().head().setValue("Code_", query.getString("Code_"));
            return true;
        }
        int maxCode = 1000;
        for (DataRow row : query)
            maxCode = Math.max(maxCode, Utils.strToIntDef(row.getString("Code_").substring(pcode.length()), 1000));
        DataValidateException.stopRun(Lang.as("类别编码太多，生成失败！"), maxCode > 9998);
        String code = pcode + (maxCode + 1);
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("PCode_", pcode);
        query.setValue("Name_", name);
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }
}

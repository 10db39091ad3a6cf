/*
 * Gives the handle's corp two position services over p_hr_position. getCode reads the highest
 * Code_ and proposes the next one. append inserts a position once its code and name pass
 * validation and the code is found unused. getCode reserves nothing; a code is only taken once
 * append inserts it.
 */
package site.obvoro.common.person.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import site.obvoro.common.person.entity.PhrPositionEntity;

/**
 * Positions of the corp's employees (table p_hr_position), coded P001, P002, ...
 */
@Component
public class SvrPhrPosition implements IService {

    @Description("取得新的岗位代码")
    public DataSet getCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(Code_) as Code_ from %s", "p_hr_position");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        // Non-digits are stripped and a "0" is put in front, so a code without digits parses as 0.
        // For example, P007 gives 7 and the answer P008, and eof gives P001.
        int last = query.eof() ? 0 : Integer.parseInt("0" + query.getString("Code_").replaceAll("\\D", ""));
        DataSet dataOut = new DataSet().setOk();
        dataOut.append().setValue("Code_", String.format("P%03d", last + 1));
        return dataOut;
    }

    @Description("新增岗位")
    @DataValidate(value = "Code_", name = "岗位代码", message = "%s 不能为空")
    @DataValidate(value = "Name_", name = "岗位名称", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // Opens the position by Code_; stopRun ends the call with the 已存在 message when it is
        // present, so the insert below runs only for a new code.
        EntityOne<PhrPositionEntity> position = EntityOne.open(handle, PhrPositionEntity.class, headIn.getString("Code_"));
        DataValidateException.stopRun(String.format(Lang.as("岗位代码 %s 已存在"), headIn.getString("Code_")), position.isPresent());
        position.orElseInsert(item -> {
            item.setCode_(headIn.getString("Code_"));
            item.setName_(headIn.getString("Name_"));
            item.setRemark_(headIn.getString("Remark_"));
        });
        return position.dataSet().setOk();
    }
}

// Stand-in for the third-party service that checks a person's name against an identity card number, which can't be
// had here: it checks only what the input itself shows, a name and an 18-character number with its check digit.
package site.obvoro.common.api.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.utils.BankThreeElements;

@Component
public class SvrIdentityCheck implements IService {
    public DataSet execute(IHandle handle, DataRow headIn) {
        String name = headIn.getString("name_").trim();
        String card = headIn.getString("identity_card_").trim().toUpperCase();
        if (name.isEmpty())
            return new DataSet().setMessage("姓名不允许为空");
        if (!card.matches("\\d{17}[\\dX]"))
            return new DataSet().setMessage(String.format("%s 的身份证号 %s 不是18位身份证号", name, card));
        if (!BankThreeElements.isIdCard(card))
            return new DataSet().setMessage(String.format("%s 的身份证号 %s 校验位不正确", name, card));
        return new DataSet().setOk();
    }
}

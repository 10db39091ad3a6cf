// Stand-in for the third-party service that finds a bank card's bank and branch (cnaps, name) by its number,
// province and city, which can't be had here: it refuses a malformed card number and finds no bank.
package site.obvoro.common.api.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.utils.BankThreeElements;

@Component
public class SvrQueryBankByCard implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        if (!BankThreeElements.isBankCard(headIn.getString("bank_card_")))
            return new DataSet().setMessage(String.format("银行卡号 %s 格式不正确", headIn.getString("bank_card_")));
        return new DataSet().setOk();
    }
}

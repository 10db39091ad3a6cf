// Stand-in for the CSP server's QR code service (ApiQRCode): codes kept in this program's table qr_code.
package site.obvoro.csp.api;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.common.admin.entity.QRCodeEntity;

@Component
public class LocalQRCode implements ApiQRCode {

    /** A code given again (an expired one made anew) takes the new values. */
    @Override
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : Utils.getNumRandom(12);
        Consumer<QRCodeEntity> fill = item -> {
            item.setCorpNo_(headIn.getString("corp_no_"));
            item.setCode_(code);
            item.setName_(headIn.getString("name_"));
            item.setData_(headIn.getString("data_"));
            item.setClass_(headIn.getString("class_"));
            item.setExpirationTime_(headIn.getDatetime("expiration_time_"));
        };
        EntityOne<QRCodeEntity> one = EntityOne.open(handle, QRCodeEntity.class, code);
        if (one.isPresent())
            one.update(fill);
        else
            one.orElseInsert(fill);
        return one.dataSet().setOk();
    }

    @Override
    public DataSet download(IHandle handle, DataRow headIn) {
        return EntityOne.open(handle, QRCodeEntity.class, headIn.getString("code_")).dataSet().setOk();
    }
}

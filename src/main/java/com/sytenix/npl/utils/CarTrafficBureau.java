package com.sytenix.npl.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.services.SvrPCarRegistration;

/**
 * The vehicle services' plug-in of this program: whether a corp's vehicles may be uploaded to the traffic bureau's
 * system (to_traffic_bureau_); every business type is the corp's, and a vehicle of an import whose business type
 * or acquisition status is not one of the names is 挂靠 and 未知, as without a plug-in. It adds nothing else.
 */
@Component
public class CarTrafficBureau implements SvrPCarRegistration.Plugin_SvrPCarRegistration_fpl {

    /** Sets to_traffic_bureau_ of the head on the vehicles of the plates (car_num_) of the body. */
    @Override
    public boolean batchUpdateToTrafficBureau(IHandle handle, DataSet dataIn) {
        boolean allow = dataIn.head().getBoolean("to_traffic_bureau_");
        for (DataRow row : dataIn)
            EntityOne.open(handle, PCarRegistrationEntity.class, where -> where.eq("car_num_", row.getString("car_num_")))
                    .update(item -> item.setToTrafficBureau(allow));
        return true;
    }

    @Override
    public List<Object> getAffiliatedType(IHandle handle) {
        return Arrays.stream(PCarRegistrationEntity.AffiliatedType.values()).map(item -> (Object) item.ordinal()).toList();
    }

    @Override
    public Integer importExcelCar_attachAffiliatedType(String owner) {
        return PCarRegistrationEntity.AffiliatedType.挂靠.ordinal();
    }

    @Override
    public Integer importExcelCar_attachAcquisitionStatus(String owner) {
        return PCarRegistrationEntity.AcquisitionStatus.未知.ordinal();
    }

    @Override
    public void append2_sync(IHandle handle, String carNo, String carNum) {
    }

    @Override
    public void saveCarcertificateNew_dataValidate(IHandle handle, DataRow headIn) {
    }

    @Override
    public void saveCarcertificateNew_otherOpera(IHandle handle, DataRow headIn) {
    }

    @Override
    public void modify_after(IHandle handle, DataRow headIn, String carNo) {
    }

    @Override
    public void importExcelCar_sync(IHandle handle, DataSet dataIn, LinkedList<PCarRegistrationEntity> linkedList) {
    }

    @Override
    public void appendCarNum_sync(IHandle handle, DataRow headIn, String carType, String carEnergyType) {
    }

    @Override
    public List<String> searchAllLoad_shippingType(IHandle handle, DataRow headIn) {
        return List.of();
    }

    @Override
    public void searchAllLoad_CarLocationForecast(IHandle handle, DataRow headIn, DataSet dataOut) {
    }
}

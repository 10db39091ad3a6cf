/*
 * Takes a driver's pictures meant for one corp and adds to that corp only those whose path it does
 * not already hold for the driver. It first reads the corp's driver pictures for objectNo, then
 * builds a data set of the missing ones and appends them in a single remote call. When nothing is
 * missing, no append is made. A failed append is logged, not thrown.
 */
package com.sytenix.npl.utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorp;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.sign.FplServices;

/**
 * Copies a driver's pictures, chosen in the group driver check, to the same driver in another corp of the group
 * (QueueDriverSyncOrderCorp): each picture that the driver there lacks is added there, under that corp (callRemote).
 */
@Component
public class DriverSyncOrderCorp implements QueueDriverSyncOrderCorp.Plugin_SynQueueEnclosurec {
    private static final Logger log = LoggerFactory.getLogger(DriverSyncOrderCorp.class);

    @Override
    public void syncSendQueueEnclosure(IHandle handle, String corp, List<PAccessorysEntity> appendList, String objectNo) {
        // The token points both remote calls at corp rather than at the handle's own corp.
        RemoteToken token = new RemoteToken(handle, corp);
        DataSet kept = FplServices.SvrEnclosure.search.callRemote(token,
                DataRow.of("obj_code_", objectNo, "type_", PAccessorysEntity.Type.司机)).dataOut();
        DataSet dataIn = new DataSet();
        for (PAccessorysEntity item : appendList) {
            DataRow file = new DataRow().loadFromEntity(item);
            // Matching is by path_ alone. For example, if the target holds paths a and b and
            // appendList brings a and c, only c is appended.
            if (kept.locate("path_", file.getString("path_")))
                continue;
            // Only these fields are carried over. The source row's key and obj_code_ stay behind,
            // and obj_code_ is set to objectNo on the next line.
            dataIn.append().current().copyValues(file, "type_", "obj_type_", "file_key_", "path_", "name_", "suffix_",
                    "site_", "scan_type_");
            // On a DataSet, setValue writes to the current row, which is the one just appended.
            dataIn.setValue("obj_code_", objectNo);
        }
        if (dataIn.eof())
            return;
        ServiceSign svr = FplServices.SvrEnclosureBase.append.callRemote(token, dataIn);
        // The caller gets no error back; only the log records the corp and driver number.
        if (svr.isFail())
            log.error("{} 司机 {} 附件同步失败 {}", corp, objectNo, svr.message());
    }
}

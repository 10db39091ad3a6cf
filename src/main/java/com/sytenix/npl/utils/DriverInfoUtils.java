package com.sytenix.npl.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.npl.entity.DriverInfoEntity;

/**
 * Helpers for the drivers of a corp.
 */
public class DriverInfoUtils {

    /**
     * A temporary identity card number for a driver saved without one: LS, the time to the second and
     * two random digits (18 characters, never a real number), unused in the handle's corp; empty when
     * none is found in a few tries.
     */
    public static String createTemporaryIdentityCard(IHandle handle) {
        for (int i = 0; i < 10; i++) {
            String identityCard = "LS" + new Datetime().format("yyyyMMddHHmmss") + Utils.getNumRandom(2);
            if (EntityQuery.findDataSet(handle, DriverInfoEntity.class, where -> where.eq("identity_card_", identityCard)).eof())
                return identityCard;
        }
        return "";
    }
}

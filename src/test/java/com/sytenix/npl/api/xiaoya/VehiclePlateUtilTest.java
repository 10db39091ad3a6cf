/*
 * Checks VehiclePlateUtil.verify against plates it must take and plates it must refuse, and
 * isMacthArea1 against the leading area character.
 */
package com.sytenix.npl.api.xiaoya;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VehiclePlateUtilTest {

    @Test
    void verifyTakesOrdinaryTrailerAndNewEnergyPlatesOnly() {
        for (String plate : new String[] { "闽A12345", "京B1234挂", "粤BD12345", "沪A12345F" })
            assertTrue(VehiclePlateUtil.verify(plate), plate);
        for (String plate : new String[] { "闽I12345", "闽A1234", "闽AD1234X", "台A12345", "A123456" })
            assertFalse(VehiclePlateUtil.verify(plate), plate);
        assertTrue(VehiclePlateUtil.isMacthArea1("新A1"));
        assertFalse(VehiclePlateUtil.isMacthArea1("XA12345"));
    }
}

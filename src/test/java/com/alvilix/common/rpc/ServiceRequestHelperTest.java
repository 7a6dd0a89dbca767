/*
 * Round-trips ServiceRequestHelper.encryptParam and decryptParam. The third argument chooses what
 * is put before ###: 1 gives a 13-digit value, 2 gives a date-time, and 0 gives nothing. An
 * unknown slot, decrypting under a different slot, or a malformed key yields null instead of
 * throwing.
 */
package com.alvilix.common.rpc;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestHelperTest {
    @Test
    public void encryptedParamsDecryptWithTheirTimestampPrefix() {
        String json = "{\"appid\":11}";
        String ms = ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(json, 1, 1), 1);
        assertTrue(ms, ms.matches("\\d{13}###\\{\"appid\":11\\}"));
        String date = ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(json, 2, 2), 2);
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d###\\{\"appid\":11\\}"));
        // Mode 0 adds no prefix, so the decrypted text equals the input exactly.
        assertEquals(json, ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(json, 1, 0), 1));
        // the configuration's slot
        assertEquals(json, ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam(json, 4, 0), 4));
    }

    @Test
    public void otherKeySlotsAndBadInputGiveNull() {
        assertNull(ServiceRequestHelper.encryptParam("x", 3, 0));
        // Encrypted under slot 1 and decrypted under slot 2, the result is null rather than
        // garbled text.
        assertNull(ServiceRequestHelper.decryptParam(ServiceRequestHelper.encryptParam("x", 1, 0), 2));
        // A key too short to be valid makes encryption return null.
        assertNull(ServiceRequestHelper.encryptParam("x", "short", "PLACEHOLDER_IV01", 0));
    }
}

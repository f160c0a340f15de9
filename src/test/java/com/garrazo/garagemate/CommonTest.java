/*
 * Checks static helpers in Common: reading a status byte from advertisement data, parsing hex,
 * deriving a receiver key from a four-digit number, and computing a six-digit pairing PIN.
 */
package com.garrazo.garagemate;

import com.garrazo.garagemate.commonclass.Common;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CommonTest {

    private static byte[] advertisement(int status) {
        // flags, a name whose data holds 0xFF bytes, then the manufacturer data (company 0xFFFF, status)
        return new byte[]{2, 0x01, 0x06, 3, 0x09, (byte) 0xFF, (byte) 0xFF, 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) status, 0};
    }

    @Test
    public void theStatusByteIsFoundInTheManufacturerData() {
        // The status byte sits after the two company bytes of the length-4 0xFF field. The 0xFF
        // bytes inside the name field must not be taken for that field's type.
        assertEquals(0x34, Common.receiverStatus(advertisement(0x34)));
        // A packet with no manufacturer field yields 0. So does a manufacturer field cut short
        // before its status byte, and so does null input.
        assertEquals(0, Common.receiverStatus(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x15, 0x18, 0, 0}));
        assertEquals(0, Common.receiverStatus(new byte[]{2, 0x01, 0x06, 4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        assertEquals(0, Common.receiverStatus(null));

        // These are expected results for sample status values; both kinds of check are answered
        // from the same status byte.
        assertTrue(Common.isReadyToPair(advertisement(0x34)));
        assertFalse(Common.hasDefaultPasscode(advertisement(0x34)));
        assertTrue(Common.hasDefaultPasscode(advertisement(0x11)));
        assertFalse(Common.isReadyToPair(advertisement(0x19)));
    }

    @Test
    public void hexIsReadTwoDigitsAByte() {
        // Two hex digits per byte, in either case: "F20Ea3" gives F2, 0E, A3.
        assertArrayEquals(new byte[]{(byte) 0xFD}, Common.hex2Byte("FD"));
        assertArrayEquals(new byte[]{(byte) 0xF2, 0x0E, (byte) 0xa3}, Common.hex2Byte("F20Ea3"));
    }

    @Test
    public void keyMaterialIsDeterministicAndKeepsSevenBitsABytes() {
        // For every input from 0 to 9999, the key is the same on repeat, never 0, and has only the
        // low 7 bits of each of its three low bytes set.
        for (int digits = 0; digits <= 9999; digits++) {
            int receiverKey = Common.deriveReceiverKey(digits);
            assertEquals(receiverKey, Common.deriveReceiverKey(digits));
            assertNotEquals(0, receiverKey);
            assertEquals(0, receiverKey & ~0x007F7F7F);
        }
        assertNotEquals(Common.deriveReceiverKey(1234), Common.deriveReceiverKey(1235));
    }

    @Test
    public void pinsHaveSixDigitsAndDifferPerReceiver() {
        String pin = Common.computePairingPin(1234, false);
        assertTrue(pin.matches("\\d{6}"));
        assertEquals(pin, Common.computePairingPin(1234, false));
        // A small input still gives six digits.
        assertTrue(Common.computePairingPin(7, false).matches("\\d{6}"));
        assertNotEquals(pin, Common.computePairingPin(1235, false));
        assertNotEquals(pin, Common.computePairingPin(5678, false));
        // With the flag set, the result is "000000" whatever the input.
        assertEquals("000000", Common.computePairingPin(1234, true));
    }
}

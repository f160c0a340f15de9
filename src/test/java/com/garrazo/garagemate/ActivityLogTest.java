/*
 * Checks how ActivityLog turns a 9-byte receiver record into fields and readable text. Each case
 * builds the receiver's 4-byte clock and a record with the helpers below, then parses them with
 * receiver id "7". It reads the result back through the getters: timestamps come out relative to
 * the phone's clock, and descriptions come out as trimmed strings.
 */
package com.garrazo.garagemate;

import com.garrazo.garagemate.entity.ActivityLog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ActivityLogTest {

    /**
     * Four bytes, low first: 0x80000010 gives 0x10, 0x00, 0x00, 0x80, and only the low 32 bits of
     * the value are kept.
     */
    private static byte[] clock(long seconds) {
        return new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }

    /** A 9-byte log record as the receiver sends it: id (low first), event, user, 0, time (low first). */
    private static byte[] record(int id, int event, int user, long time) {
        return new byte[]{(byte) id, (byte) (id >> 8), (byte) event, (byte) user, 0,
                (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)};
    }

    private static ActivityLog parse(long receiverTime, byte[] record) {
        return new ActivityLog().setActivityLogByCharValues(clock(receiverTime), record, "7");
    }

    @Test
    public void aRecordIsParsedAndItsTimeMappedToThePhoneClock() {
        long before = System.currentTimeMillis() / 1000;
        // The receiver clock has its top bit set and the record is 60 s older, so the stored time
        // must be the phone's current second minus 60, bounded by the two readings taken around
        // the parse.
        ActivityLog log = parse(0x80000010L, record(0x1234, 6, 0xA3, 0x80000010L - 60));
        long after = System.currentTimeMillis() / 1000;

        assertEquals(0x1234, log.getRecordId());
        assertEquals(6, log.getEventTypeId());
        // getUserId yields a byte, so 0xA3 is compared as the signed byte.
        assertEquals((byte) 0xA3, log.getUserId());
        assertEquals("7", log.getReceiverId());
        assertTrue(log.getTimeStamp() >= before - 60 && log.getTimeStamp() <= after - 60);

        // A record as new as the receiver clock, or newer (100005 against 100000), yields
        // timestamp 0.
        assertEquals(0, parse(100000, record(1, 6, 1, 100000)).getTimeStamp());
        assertEquals(0, parse(100000, record(1, 6, 1, 100005)).getTimeStamp());
    }

    private static String describe(int event, int user) {
        // Every description here uses a record 1000 s older than the receiver clock, and trim
        // drops any padding around the text.
        return parse(100000, record(1, event, user, 99000)).getDescriptionString().trim();
    }

    @Test
    public void descriptionsNameTheEventAndItsUser() {
        assertEquals("User01 tapped App button.", describe(6, 0x01));
        assertEquals("GuestA3 tapped App button.", describe(4, 0xA3));
        assertEquals("User01 deleted User02", describe(0xF2, 0x01));
        assertEquals("User01 deleted UserA3", describe(0xE3, 0x01));
        assertEquals("A3: Connection refused.", describe(0x0F, 0xA3));
        assertEquals("User01 enabled vacation mode.", describe(0xFD, 0x01));
        assertEquals("02: Connection refused.", describe(0x05, 0x02));

        // a table or list asks again when it shows the row again
        ActivityLog deletion = parse(100000, record(1, 0xF2, 0x01, 99000));
        // The first call must not change what the second call returns or the stored event type.
        deletion.getDescriptionString();
        assertEquals("User01 deleted User02", deletion.getDescriptionString().trim());
        assertEquals((byte) 0xF2, deletion.getEventTypeId());
    }
}

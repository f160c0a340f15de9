/*
 * Checks DBTools on a fresh database. Receivers get ids and sequences and are listed by sequence,
 * names are matched exactly, and activity logs are kept per receiver and removed with it. The
 * helpers insert rows through the same calls the app uses and read each new row id back with
 * getIdentity.
 */
package com.garrazo.garagemate;

import com.garrazo.garagemate.entity.ActivityLog;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DBToolsTest extends GarageTestBase {

    private String insert(String garageName, int sequence) {
        Receiver receiver = new Receiver();
        receiver.setName(NAME);
        receiver.setAddress(ADDRESS);
        receiver.setGarageName(garageName);
        receiver.setSequence(String.valueOf(sequence));
        db.insertReceiver(receiver);
        // getIdentity gives the id of the row just inserted, returned here as the receiver id
        // string.
        return String.valueOf(db.getIdentity());
    }

    private void log(String receiverId, int recordId) {
        // The timestamp is 1000 plus the record id, so record 2 is stamped 1002.
        db.insertActivityLogRecord(new ActivityLog(0, recordId, 6, 1, 1000L + recordId, receiverId));
    }

    private static List<Integer> recordIds(List<ActivityLog> logs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ActivityLog log : logs) {
            ids.add(log.getRecordId());
        }
        return ids;
    }

    @Test
    public void receiversAreNumberedAndListedInSequenceOrder() {
        // On an empty table the next sequence is 1, and no id has been issued yet.
        assertEquals(1, db.maxValue());
        assertEquals(0, db.getIdentity());
        insert("Garage 2", 2);
        insert("Garage 10", 10);
        String third = insert("Garage 1", 1);

        // The next sequence is the highest stored plus one: 10 + 1 = 11.
        assertEquals(11, db.maxValue());
        assertEquals("Garage 1", db.getReceiverById(third).getGarageName());
        List<Receiver> receivers = db.getReceivers();
        assertEquals(3, receivers.size());
        // Receivers are ordered as numbers, 1, 2, 10, where text order would put "10" before "2".
        assertEquals("Garage 1", receivers.get(0).getGarageName());
        assertEquals("Garage 2", receivers.get(1).getGarageName());
        assertEquals("Garage 10", receivers.get(2).getGarageName());
    }

    @Test
    public void namesAreFoundAsTypedEvenWithQuotes() {
        String id = insert("Bob's \"Barn\"", 1);
        // Quotes of both kinds must match exactly as typed, and a prefix alone does not match.
        assertTrue(db.checkIfReceiverNameExists("Bob's \"Barn\""));
        assertFalse(db.checkIfReceiverNameExists("Bob's"));
        // No receiver is named "No Name" yet.
        assertNull(db.getGarageNoName());

        db.changeReceiverName(id, "No Name");
        assertEquals("No Name", db.getGarageNoName());
        assertFalse(db.checkIfReceiverNameExists("Bob's \"Barn\""));
    }

    @Test
    public void activityLogsAreKeptPerReceiverOldestFirst() {
        String first = insert("Garage 1", 1);
        String second = insert("Garage 2", 2);
        assertEquals(0, db.getMaxRecordIdByReceiverId(first));
        log(first, 1);
        log(second, 7);
        log(first, 2);
        log(first, 3);

        List<ActivityLog> logs = db.getActivityLogsByReceiverId(first);
        // Although they were inserted between another receiver's records, this receiver's records
        // come back as 1, 2, 3 and include only its own.
        assertEquals(List.of(1, 2, 3), recordIds(logs));
        assertEquals(1002L, logs.get(1).getTimeStamp());
        assertEquals(3, db.getMaxRecordIdByReceiverId(first));
        assertEquals(7, db.getMaxRecordIdByReceiverId(second));

        db.deleteReceiver(first);
        assertNull(db.getReceiverById(first));
        // Deleting a receiver also drops its logs, so its maximum falls back to 0, while the other
        // receiver keeps its record.
        assertTrue(db.getActivityLogsByReceiverId(first).isEmpty());
        assertEquals(0, db.getMaxRecordIdByReceiverId(first));
        assertEquals(List.of(7), recordIds(db.getActivityLogsByReceiverId(second)));
    }
}

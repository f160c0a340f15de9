/*
 * Builds one receiver activity-log record from two raw byte arrays by turning little-endian fields
 * into ints and a phone wall-clock time in seconds. setActivityLogByCharValues fills every field
 * except _id through bytesToInt and bytesToLong, then returns the same object. The date, time and
 * description getters only read those fields. They therefore give meaningful text only once that
 * method, the full constructor or the setters have filled the fields.
 */
package com.garrazo.garagemate.entity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityLog {
    private int _id;
    private int recordId;
    private int eventTypeId;
    private int userId;
    /**
     * Seconds on the phone's clock, not milliseconds; stays 0 when the record's age could not be
     * worked out.
     */
    private long timeStamp;
    private String receiverId;

    //constructors
    public ActivityLog() {

    }

    public ActivityLog(int _recId, int _recordId, int _eventTypeId, int _userId, long _timeStamp, String _rxId) {
        this._id = _recId;
        this.recordId = _recordId;
        this.eventTypeId = _eventTypeId;
        this.userId = _userId;
        this.timeStamp = _timeStamp;
        this.receiverId = _rxId;
    }

    /**
     * Decodes big-endian, the ByteBuffer default. Input must be exactly 8 bytes: more overflows on
     * put, and fewer leave a short limit after flip, so getLong underflows.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.put(bytes);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    /**
     * Same as bytesToLong but needs exactly 4 bytes.
     */
    public int bytesToInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.put(bytes);
        ((Buffer) buffer).flip();//need flip
        return buffer.getInt();
    }

    public ActivityLog setActivityLogByCharValues(byte[] charFF8AValue, byte[] charFFC0Value, String rx_id) {
        // The record id is two little-endian bytes, reversed and zero-padded; e.g. 0x34, 0x12 give
        // 0x00001234 = 4660, never negative.
        byte[] rec_id_array = {0x00, 0x00, charFFC0Value[1], charFFC0Value[0]};
        recordId = bytesToInt(rec_id_array);

        // Byte-to-int widening sign-extends, so raw 0xFF becomes -1; userId is widened the same
        // way.
        eventTypeId = charFFC0Value[2];
        userId = charFFC0Value[3];
        // Four little-endian bytes go into the low half of a long, so the result is unsigned; e.g.
        // 0x10, 0, 0, 0 gives 16. The first array needs at least 4 bytes and the second at least
        // 9, or indexing throws.
        byte[] timestamp_array = {0x00, 0x00, 0x00, 0x00, charFF8AValue[3], charFF8AValue[2], charFF8AValue[1], charFF8AValue[0]};
        long receiver_time_in_seconds = bytesToLong(timestamp_array);

        byte[] record_time_timestamp = {0x00, 0x00, 0x00, 0x00, charFFC0Value[8], charFFC0Value[7], charFFC0Value[6], charFFC0Value[5]};
        long record_time_timestamp_long = bytesToLong(record_time_timestamp);

        // The record's age on the receiver clock, e.g. 1000 - 400 = 600. Subtracting that age from
        // the phone's time places the record without the two clocks agreeing.
        long receiver_delta_time = receiver_time_in_seconds - record_time_timestamp_long;
        long system_time_in_seconds = System.currentTimeMillis() / 1000;

        {
            long record_time_in_system_seconds = 0;
            // A zero or negative age leaves the timestamp at 0.
            if (receiver_delta_time > 0) {
                record_time_in_system_seconds = system_time_in_seconds - receiver_delta_time;
            }
            timeStamp = record_time_in_system_seconds;
        }
        receiverId = rx_id;
        return this;
    }

    public String getDateString()

    {
        // Formatting uses the default time zone, so one record can show different dates on
        // different devices.
        Timestamp stamp = new Timestamp(timeStamp * 1000L);
        Date date = new Date(stamp.getTime());
        DateFormat writeFormat = new SimpleDateFormat("MM/dd/yy");
        String formattedDate = writeFormat.format(date);
        return formattedDate;
    }

    public String getTimeString() {
        Timestamp stamp = new Timestamp(timeStamp * 1000L);
        Date date = new Date(stamp.getTime());
        DateFormat writeFormat = new SimpleDateFormat("HH:mm");
        String formattedDate = writeFormat.format(date);
        return formattedDate;
    }

    /**
     * The deletion and refused cases clear a local copy of the event type, so the switch below
     * adds nothing to them and the record keeps its event type.
     */
    public String getDescriptionString() {
        String descriptionString = "";
        int eventType = eventTypeId;

        // A sign-extended id such as 0x80 prints as "ffffff80", and keeping the last two digits
        // restores "80". Padding then makes every id two upper-case digits, e.g. 5 gives "05".
        String userStringId = Integer.toHexString(userId);
        if (userStringId.length() > 2) {
            userStringId = userStringId.substring(userStringId.length() - 2);
        }
        userStringId = userStringId.toUpperCase();
        if (userStringId.length() == 1) {
            userStringId = "0" + userStringId;
        }

        // User "0A" is refused for any event except those with high nibble 0xF, which still reach
        // the deletion branch below.
        if ((eventTypeId == 15) || (userStringId.matches("0A") && ((eventTypeId & 0xf0) != 0xf0))) {
            descriptionString = userStringId + ": Connection refused.";
            eventType = 0;
        } else if (((eventTypeId & 0xf0) == 0xe0) && ((eventTypeId & 0x0f) >= 0) && ((eventTypeId & 0x0f) <= 9)) {
            int id = (eventTypeId & 0x0f) + 0x30;
            String idStr = Character.toString((char) id);
            descriptionString = "User" + userStringId + " deleted UserA" + idStr;
            eventType = 0;
        } else if (((eventTypeId & 0xf0) == 0xf0) && ((eventTypeId & 0x0f) >= 0) && ((eventTypeId & 0x0f) <= 9)) {
            int id = (eventTypeId & 0x0f) + 0x30;
            String idStr = Character.toString((char) id);
            // For user "0A", the deleted user is also named as the one who deleted.
            if (userStringId.matches("0A")) {
                descriptionString = "User0" + idStr + " deleted User0" + idStr;
            } else {
                descriptionString = "User" + userStringId + " deleted User0" + idStr;
            }
            eventType = 0;
        }

        // event type comes from a signed byte, so 0xfd..0xff arrive as -3..-1
        switch (eventType) {
            case -3:
                descriptionString = "User" + userStringId + " enabled vacation mode.           ";
                break;
            case -2:
                descriptionString = "Erase all. Hard reset.                  ";
                break;
            case -1:
                descriptionString = "Power cycle.                            ";
                break;
            case 1:
                descriptionString = "Add new user: User" + userStringId;
                break;
            case 4:
                descriptionString = "Guest" + userStringId + " tapped App button.              ";
                break;
            case 6:
                descriptionString = "User" + userStringId + " tapped App button.             ";
                break;
            case 7:
                descriptionString = "Door auto-closed                        ";
                break;
            case 8:
                descriptionString = "Door status: closed                     ";
                break;
            case 9:
                descriptionString = "Door status: opened                     ";
                break;
            case 0xa:
                descriptionString = "Pushed receiver button                  ";
                break;
            case 0xb:
                descriptionString = "Door sensor added                       ";
                break;
            case 0xc:
                descriptionString = "Door sensor removed                     ";
                break;

            case 0xd:
                descriptionString = "Activity log is disabled.               ";
                break;
            case 0xe:
                descriptionString = "User" + userStringId + " modified factory settings.       ";
                break;
            case 0x10:
                descriptionString = "User" + userStringId + " deleted all guests.              ";
                break;
            case 0x11:
                descriptionString = "User" + userStringId + " enabled auto-close.              ";
                break;
            case 0x12:
                descriptionString = "User" + userStringId + " disabled auto-close.             ";
                break;
            case 0x13:
                descriptionString = "Auto-close disabled. Can not close door.";
                break;
        }

        // Only an empty string matches, so event types with no case, such as 0 or 2, get the
        // refused text.
        if (descriptionString.matches("")) {
            descriptionString = userStringId + ": Connection refused.";
        }
        return descriptionString;
    }

    public int getId() {
        return this._id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getEventTypeId() {
        return this.eventTypeId;
    }

    public void setEventTypeId(int eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getReceiverId() {
        return this.receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }
}

/*
 * Keeps paired receivers and their activity log records in one SQLite file, reached through
 * SQLiteOpenHelper's getReadableDatabase and getWritableDatabase. Both tables are made with CREATE
 * TABLE IF NOT EXISTS, and onCreate, onUpgrade and updateSchema all call it, so any of them can
 * run on an existing file without touching its rows. Receiver reads share one column list and one
 * cursor-to-Receiver mapping, and single-number queries share queryInt. Activity log rows point at
 * their receiver by its _id text, which deleteReceiver and getMaxRecordIdByReceiverId match on.
 */
package com.garrazo.garagemate.PersistentData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrazo.garagemate.entity.ActivityLog;
import com.garrazo.garagemate.entity.Receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the paired receivers and the activity log records downloaded from them.
 * Activity log rows carry the _id of their receiver in receiver_id.
 */
public class DBTools extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "receivers.db";
    /**
     * onUpgrade only runs createTables, so raising this number adds missing tables but leaves the
     * columns of existing ones as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * queryReceivers reads these columns by index in this order, and the order matches the
     * Receiver constructor's parameters one for one.
     */
    private static final String RECEIVER_COLUMNS = "_id, receiver_id, name, address, user_id, garage_name, version, sequence, private_key, password, date_added";

    /**
     * Used by deleteDatabase, which needs a Context to remove the file.
     */
    private Context context;

    public DBTools(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        createTables(database);
    }

    /**
     * Runs at each start; creates whatever table is missing and leaves existing data alone.
     */
    public void updateSchema() {
        createTables(getWritableDatabase());
    }

    private void createTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS receivers (_id INTEGER PRIMARY KEY AUTOINCREMENT, receiver_id TEXT, name TEXT, address TEXT, user_id TEXT, garage_name TEXT, version TEXT, sequence INTEGER, private_key TEXT, password TEXT, date_added TEXT DEFAULT CURRENT_TIMESTAMP)");
        // receiver_id here is text holding a receivers._id, not the receivers.receiver_id column.
        database.execSQL("CREATE TABLE IF NOT EXISTS activity_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, event_type_id INTEGER, user_id INTEGER, time_stamp INTEGER, receiver_id TEXT)");
    }

    /**
     * All stored receivers in sequence order.
     */
    public List<Receiver> getReceivers() {
        // sequence has INTEGER affinity, so the order is numeric: sequences 2 and 10 come out 2
        // then 10.
        return queryReceivers("SELECT " + RECEIVER_COLUMNS + " FROM receivers ORDER BY sequence", null);
    }

    public Receiver getReceiverById(String id) {
        List<Receiver> receivers = queryReceivers("SELECT " + RECEIVER_COLUMNS + " FROM receivers WHERE _id = ?", new String[]{id});
        // _id is the primary key, so at most one row comes back.
        return receivers.isEmpty() ? null : receivers.get(0);
    }

    private List<Receiver> queryReceivers(String sql, String[] args) {
        List<Receiver> receivers = new ArrayList<Receiver>();
        // A null args array suits SQL with no placeholders, which is what getReceivers passes.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // Every column is read as text, including the INTEGER _id and sequence, to fit
            // Receiver's String fields; reordering RECEIVER_COLUMNS shifts every field.
            receivers.add(new Receiver(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10)));
        }
        cursor.close();
        return receivers;
    }

    public boolean isReceiverExists(String address) {
        return queryInt("SELECT COUNT(*) FROM receivers WHERE address = ?", address) > 0;
    }

    public boolean checkIfReceiverNameExists(String garageName) {
        return queryInt("SELECT COUNT(*) FROM receivers WHERE garage_name = ?", garageName) > 0;
    }

    /**
     * The garage name "No Name" when a receiver holds it, else null.
     */
    public String getGarageNoName() {
        return checkIfReceiverNameExists("No Name") ? "No Name" : null;
    }

    /**
     * The next garage number: one more than the largest sequence, 1 when none is stored.
     */
    public int maxValue() {
        // Gaps are not filled: with sequences 1 and 3 stored the result is 4.
        return queryInt("SELECT IFNULL(MAX(sequence), 0) + 1 FROM receivers", null);
    }

    /**
     * The _id of the newest receiver row.
     */
    public int getIdentity() {
        return queryInt("SELECT IFNULL(MAX(_id), 0) FROM receivers", null);
    }

    public int getMaxRecordIdByReceiverId(String receiverId) {
        // 0 when the receiver has no records; the argument is the receiver's _id text.
        return queryInt("SELECT IFNULL(MAX(record_id), 0) FROM activity_log WHERE receiver_id = ?", receiverId);
    }

    private int queryInt(String sql, String arg) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, arg == null ? null : new String[]{arg});
        // A result with no row gives 0.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return value;
    }

    public void insertReceiver(Receiver receiver) {
        ContentValues values = new ContentValues();
        values.put("receiver_id", receiver.getReceiverId());
        values.put("name", receiver.getName());
        values.put("address", receiver.getAddress());
        values.put("user_id", receiver.getUserId());
        values.put("garage_name", receiver.getGarageName());
        values.put("version", receiver.getVersion());
        values.put("sequence", receiver.getSequence());
        values.put("private_key", receiver.getPrivateKey());
        values.put("password", receiver.getPassword());
        // _id and date_added are left out, so SQLite assigns the next key and the current UTC
        // timestamp.
        getWritableDatabase().insert("receivers", null, values);
    }

    public void updateUserIdForReceiver(String id, String userId) {
        updateReceiver(id, "user_id", userId);
    }

    public void updateReceiverVersion(String id, String version) {
        updateReceiver(id, "version", version);
    }

    public void updateReceiverPassword(String id, String password) {
        updateReceiver(id, "password", password);
    }

    public void changeReceiverName(String id, String garageName) {
        updateReceiver(id, "garage_name", garageName);
    }

    /**
     * Column names come only from the four callers' literals; an id that matches no row changes
     * nothing.
     */
    private void updateReceiver(String id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("receivers", values, "_id = ?", new String[]{id});
    }

    /**
     * Deletes the receiver and its activity log records.
     */
    public void deleteReceiver(String id) {
        SQLiteDatabase database = getWritableDatabase();
        // Both deletes match the same id string, the log rows by receiver_id and the receiver by
        // _id.
        database.delete("activity_log", "receiver_id = ?", new String[]{id});
        database.delete("receivers", "_id = ?", new String[]{id});
    }

    public void deleteDatabase() {
        // Closing first releases the helper's open connection before the file is removed; a helper
        // that reads afterwards opens a new file and onCreate builds empty tables.
        close();
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * The receiver's records, oldest first.
     */
    public List<ActivityLog> getActivityLogsByReceiverId(String receiverId) {
        List<ActivityLog> activityLogs = new ArrayList<ActivityLog>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id, record_id, event_type_id, user_id, time_stamp, receiver_id FROM activity_log WHERE receiver_id = ? ORDER BY _id",
                new String[]{receiverId});
        while (cursor.moveToNext()) {
            activityLogs.add(new ActivityLog(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                    cursor.getLong(4), cursor.getString(5)));
        }
        cursor.close();
        return activityLogs;
    }

    public void insertActivityLogRecord(ActivityLog activityLog) {
        ContentValues values = new ContentValues();
        values.put("record_id", activityLog.getRecordId());
        values.put("event_type_id", activityLog.getEventTypeId());
        values.put("user_id", activityLog.getUserId());
        values.put("time_stamp", activityLog.getTimeStamp());
        values.put("receiver_id", activityLog.getReceiverId());
        // Each call adds a new row, even for a record_id already stored for this receiver.
        getWritableDatabase().insert("activity_log", null, values);
    }
}

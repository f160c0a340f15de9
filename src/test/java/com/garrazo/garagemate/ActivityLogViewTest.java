/*
 * Drives the activity log screen against a receiver that is bonded and stored as the active
 * garage. Opening the screen shows an "Activity Log" alert, and its positive button starts a
 * download over GATT. After the download, the database returns records oldest first, while the
 * table lists them newest first. The main looper is advanced with idle so that timed connection
 * steps and retries run. Records are added on the receiver by tapping the main button, and one
 * test swaps the connection's callback to fail a log read partway through.
 */
package com.garrazo.garagemate;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrazo.garagemate.commonclass.Constant;
import com.garrazo.garagemate.entity.ActivityLog;
import com.garrazo.garagemate.entity.Receiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;

import standin.ReceiverStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityLogViewTest extends GarageTestBase {

    /**
     * Each row's text starts with two-digit date parts split by slashes, then hour and minute,
     * then a space, before the description.
     */
    private static final String DATE_TIME = "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d ";

    /**
     * Each tap adds one record to the receiver's list. The receiver already holds one, so a single
     * tap leaves two. The 5 s idle lets the tap's connection finish.
     */
    private void tapFromMainScreen() {
        launch(MainView.class).findViewById(R.id.mvMainButton).performClick();
        idle(5000);
    }

    private TableLayout table(ActivityLogView view) {
        return (TableLayout) view.findViewById(R.id.alvTable2);
    }

    private String row(ActivityLogView view, int index) {
        // Text of the row's first cell, trimmed; index 0 is the top row.
        return ((TextView) ((TableRow) table(view).getChildAt(index)).getChildAt(0)).getText().toString().trim();
    }

    private ActivityLogView download() {
        ActivityLogView view = launch(ActivityLogView.class);
        assertEquals("Activity Log", alertTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(3000);
        return view;
    }

    @Test
    public void downloadedRecordsAreStoredAndShownNewestFirst() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        tapFromMainScreen();
        assertEquals(2, receiver.records.size());

        ActivityLogView view = launch(ActivityLogView.class);
        assertEquals("Activity Log", alertTitle());
        assertTrue(alertMessage().contains("first time download can take up to 30 seconds"));
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(3000);

        List<ActivityLog> stored = db.getActivityLogsByReceiverId(garage.get_id());
        assertEquals(2, stored.size());
        // The database returns oldest first, while row 0 of the table holds the newest record.
        assertEquals(1, stored.get(0).getRecordId());
        assertEquals(2, stored.get(1).getRecordId());
        assertEquals(6, stored.get(1).getEventTypeId());
        long now = System.currentTimeMillis() / 1000;
        // The record was made moments earlier, so its phone-clock time lies within the last
        // minute.
        assertTrue(stored.get(1).getTimeStamp() > now - 60 && stored.get(1).getTimeStamp() <= now);
        assertEquals(2, table(view).getChildCount());
        assertTrue(row(view, 0).matches(DATE_TIME + "User01 tapped App button\\."));
        assertTrue(row(view, 1).matches(DATE_TIME + "Add new user: User01"));
    }

    @Test
    public void aLaterDownloadAddsOnlyNewerRecords() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        tapFromMainScreen();
        // records 1 and 2 as a first download stored them
        db.insertActivityLogRecord(new ActivityLog(0, 1, 1, 1, 1000L, garage.get_id()));
        db.insertActivityLogRecord(new ActivityLog(0, 2, 6, 1, 1000L, garage.get_id()));
        tapFromMainScreen();
        assertEquals(3, receiver.records.size());

        ActivityLogView view = launch(ActivityLogView.class);
        // Stored rows are shown before any download. With records on hand, the alert asks about
        // the latest records instead of warning about a first download.
        assertEquals(2, table(view).getChildCount());
        assertEquals("Do you wish to download the latest activity records ?", alertMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(3000);

        List<ActivityLog> stored = db.getActivityLogsByReceiverId(garage.get_id());
        assertEquals(3, stored.size());
        assertEquals(3, stored.get(2).getRecordId());
        assertEquals(3, table(view).getChildCount());
        assertTrue(row(view, 0).matches(DATE_TIME + "User01 tapped App button\\."));
    }

    @Test
    public void aDownloadKeepsAtMost127Records() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        int time = receiver.clock();
        // Together with the receiver's own record 1, this makes 130 records, each stamped with the
        // receiver's current clock.
        for (int id = 2; id <= 130; id++) {
            receiver.records.add(new byte[]{(byte) id, (byte) (id >> 8), 6, 1, 0, (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)});
        }
        download();

        List<ActivityLog> stored = db.getActivityLogsByReceiverId(garage.get_id());
        // The three oldest records, ids 1 to 3, are dropped so that 127 remain: ids 4 to 130, in
        // order.
        assertEquals(127, stored.size());
        assertEquals(4, stored.get(0).getRecordId());
        assertEquals(130, stored.get(126).getRecordId());
    }

    @Test
    public void outOfRangeOffersToTryAgain() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        receiver.inRange = false;
        download();
        // Extra time for the failed connection attempt to end in the "Connection Failed" alert.
        idle(5000);
        assertEquals("Connection Failed", alertTitle());
        assertTrue(db.getActivityLogsByReceiverId(garage.get_id()).isEmpty());

        receiver.inRange = true;
        // The positive button retries. Now in range, the download stores the receiver's single
        // record, id 1.
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(3000);
        assertEquals(1, db.getMaxRecordIdByReceiverId(garage.get_id()));
    }

    /** The receiver answers as ever, but its link fails the log read that follows the given number of records. */
    private void failLogReadAfter(final ReceiverStandIn receiver, final int records) {
        shadowOf(receiver.device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                // The app's callback must be read before the receiver's handler installs its own
                // callback, which the next line fetches. The wrapper then routes each event to the
                // receiver's side.
                final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                receiver.onNewGattConnection(gatt);
                final BluetoothGattCallback answers = shadowOf(gatt).getGattCallback();
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    private int reads;

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        answers.onConnectionStateChange(gatt, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        answers.onServicesDiscovered(gatt, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        answers.onCharacteristicWrite(gatt, characteristic, status);
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                        // reads is compared before it grows. With records = 2, the first two log
                        // reads pass, and the third goes straight to the app as GATT_FAILURE,
                        // skipping the receiver's answer.
                        if (characteristic.getUuid().equals(Constant.GM_LOG_CHAR_FFC0) && reads++ == records) {
                            app.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                        } else {
                            answers.onCharacteristicRead(gatt, characteristic, value, status);
                        }
                    }
                });
            }
        });
    }

    @Test
    public void aFailedReadStoresTheRecordsReadSoFarOnce() {
        ReceiverStandIn receiver = bondedStandIn();
        Receiver garage = storeGarage(NAME, ADDRESS, "01", NO_KEY);
        // Two taps give the receiver three records, so a read that fails after two leaves one
        // record unread.
        tapFromMainScreen();
        tapFromMainScreen();
        failLogReadAfter(receiver, 2);
        ActivityLogView view = download();
        idle(5000);

        assertEquals("Connection Failed", alertTitle());
        // Exactly two: the records read before the failure are kept, and none of them is stored
        // twice.
        assertEquals(2, db.getActivityLogsByReceiverId(garage.get_id()).size());
        assertEquals(2, table(view).getChildCount());
    }

    @Test
    public void leavingDuringADownloadDropsItsRetryAlert() {
        ReceiverStandIn receiver = bondedStandIn();
        storeGarage(NAME, ADDRESS, "01", NO_KEY);
        receiver.inRange = false;
        ActivityController<ActivityLogView> controller = Robolectric.buildActivity(ActivityLogView.class).setup();
        idle(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        // Back is pressed and the screen destroyed while the out-of-range attempt is still
        // running. Ten seconds later the latest alert must still be the opening one, so no failure
        // alert appears for a screen that is gone.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        idle(10000);
        assertEquals("Activity Log", alertTitle());
    }

    @Test
    public void withoutAGarageTheLogIsExplained() {
        ActivityLogView view = launch(ActivityLogView.class);
        assertEquals("Activity Log", alertTitle());
        assertTrue(alertMessage().contains("Please pair"));
        assertTrue(alertMessage().endsWith("to enable this feature."));
        // Without an active garage, the alert only explains; it offers no button to start a
        // download.
        assertEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("No Garage", ((TextView) view.findViewById(R.id.alvActiveGarageName)).getText().toString());
    }
}
